package com.drasaria.lagu.korea;

final class Audio485443$18 implements Runnable {

	Audio485443$18(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio485443.access$5300(audio);
		Audio485443.access$5500(audio);
		// This is the fallback when no info is available. Only the title and description come from
		// the item, and the rest are cleared before dialog 2 is shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio485443.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio485443 audio;
	final AudioItem item;
}
