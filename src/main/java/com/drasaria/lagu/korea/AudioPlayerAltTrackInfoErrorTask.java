/*
 * Closes the track-info progress dialog and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class AudioPlayerAltTrackInfoErrorTask implements Runnable
{
	final Audio485448 activity;

	AudioPlayerAltTrackInfoErrorTask(Audio485448 audio)
	{
		activity = audio;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(Audio485448.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
