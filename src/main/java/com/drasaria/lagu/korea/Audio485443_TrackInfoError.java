/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class Audio485443_TrackInfoError implements Runnable {

	Audio485443_TrackInfoError(Audio485443 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio485443 audio;
}
