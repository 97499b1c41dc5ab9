package com.drasaria.lagu.korea;

/**
 * Shows dialog 2 with only the title and description, with no metadata.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio485443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		owner.pendingItem = null;
		owner.infoTask = null;
		// In contrast to TrackInfoDialogCallback, infoTask is cleared here before the fields are
		// filled.
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio485443.DIALOG_TRACK_INFO);
	}

	private final AudioItem item;

	private final Audio485443 owner;
}
