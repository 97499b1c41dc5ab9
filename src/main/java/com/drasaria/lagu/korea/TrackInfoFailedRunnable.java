/*
 * Removes the owner's info progress dialog and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio485443 owner) {
        this.owner = owner;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio485443 owner;
}
