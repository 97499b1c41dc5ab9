package com.drasaria.lagu.korea;

/**
 * Passes track info from an AudioLoader back to its Audio485449 owner.
 */
final class TrackInfoLoadListener implements AudioLoader.AudioLoadListener {

    TrackInfoLoadListener(Audio485449 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onLoaded(AudioInfo info)
	{
		Audio485449.access$3300(this.owner, this.item, info);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 store their message in loadMessage; any other code is ignored.
		if ((code == -3) || (code == -1))
			owner.loadMessage = message;
	}

	private final AudioItem item;

	private final Audio485449 owner;
}
