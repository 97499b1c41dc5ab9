package com.drasaria.lagu.korea;

final class Audio485443$17 implements DialogCallback {

	Audio485443$17(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		// All track fields are set before showDialog(2) so the dialog reads current values. A null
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		audio.showDialog(2);
	}

	final Audio485443 audio;
	final AudioItem item;
}
