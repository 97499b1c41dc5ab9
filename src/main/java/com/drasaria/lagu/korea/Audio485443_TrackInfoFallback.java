/*
 * Runnable that closes the progress dialog, clears the pending item and info task, and opens the
 * track info dialog with the item's title and description and blank artist, album, year and stream
 * fields.
 */
package com.drasaria.lagu.korea;

final class Audio485443_TrackInfoFallback implements Runnable {

	Audio485443_TrackInfoFallback(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		audio.pendingItem = null;
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio485443.DIALOG_TRACK_INFO);
	}

	final Audio485443 audio;
	final AudioItem item;
}
