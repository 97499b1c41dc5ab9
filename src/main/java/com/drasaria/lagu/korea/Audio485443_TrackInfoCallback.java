package com.drasaria.lagu.korea;

final class Audio485443_TrackInfoCallback implements DialogCallback {

	Audio485443_TrackInfoCallback(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		// The progress dialog is removed before the info dialog is shown, so it does not sit over
		// it.
		audio.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		// Clearing pendingItem here and infoTask below marks the lookup as finished.
		audio.pendingItem = null;
		// All track fields are set before the info dialog is shown so it reads current values. A null
		// info blanks the artist, album and year.
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The info dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		audio.showDialog(Audio485443.DIALOG_TRACK_INFO);
	}

	final Audio485443 audio;
	final AudioItem item;
}
