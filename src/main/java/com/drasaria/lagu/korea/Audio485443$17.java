package com.drasaria.lagu.korea;

final class Audio485443$17 implements DialogCallback {

	Audio485443$17(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		Audio485443.access$5300(audio);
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
		Audio485443.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio485443.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio485443 audio;
	final AudioItem item;
}
