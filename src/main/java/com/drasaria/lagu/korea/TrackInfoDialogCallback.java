package com.drasaria.lagu.korea;

/**
 * Fills the owner's track fields from metadata and then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogCallback implements DialogCallback {

    TrackInfoDialogCallback(Audio485443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onMetadataLoaded(TrackInfo metadata)
	{
		owner.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		owner.pendingItem = null;
		owner.trackInfoTitle = this.item.title;
		// Without metadata the artist, album and year become empty strings, never null, for the
		// dialog that shows them.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before infoTask is cleared and before the info dialog is shown, which runs last.
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(Audio485443.DIALOG_TRACK_INFO);
	}

	private final AudioItem item;

	private final Audio485443 owner;
}
