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
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.infoTask = null;
		// In contrast to TrackInfoDialogCallback, access$5500 runs here before the fields are
		// filled.
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;

	private final Audio485443 owner;
}
