package com.drasaria.lagu.korea;

/**
 * Shows dialog 2 with only the title and location, with no metadata.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio485449 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio485449.access$5300(this.owner);
		Audio485449.access$5500(this.owner);
		// In contrast to TrackInfoDialogCallback, access$5500 runs here before the fields are
		// filled.
		owner.trackTitle = this.item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = this.item.location;
		Audio485449.access$5100(this.owner);
		owner.trackInfoPending = true;
		owner.showDialog(2);
	}

	private final AudioItem item;

	private final Audio485449 owner;
}
