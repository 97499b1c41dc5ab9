package com.drasaria.lagu.korea;

/**
 * Fills the owner's track fields from metadata and then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogCallback implements TrackMetadataCallback {

    TrackInfoDialogCallback(Audio485449 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		Audio485449.access$5300(this.owner);
		owner.trackTitle = this.item.title;
		// Without metadata the artist, album and genre become empty strings, never null, for the
		// dialog that shows them.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackGenre = metadata.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = this.item.location;
		Audio485449.access$5100(this.owner);
		// The flag is set before access$5500 and before showDialog(2), which runs last.
		owner.trackInfoPending = true;
		Audio485449.access$5500(this.owner);
		owner.showDialog(2);
	}

	private final AudioItem item;

	private final Audio485449 owner;
}
