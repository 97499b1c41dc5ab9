package com.drasaria.lagu.korea;

/**
 * Passes track info from an AudioLoader back to its Audio485443 owner.
 */
final class TrackInfoLoadListener implements LiveStreamInfoTask.AudioLoadListener {

    TrackInfoLoadListener(Audio485443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onLoaded(LoadResult info)
	{
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store their message in lastBadHtml; any other code is ignored.
		if ((code == LiveStreamInfoTask.NOT_A_STATUS_PAGE) || (code == LiveStreamInfoTask.NO_STATUS_PAGE))
			owner.lastBadHtml = message;
	}

	private final AudioItem item;

	private final Audio485443 owner;
}
