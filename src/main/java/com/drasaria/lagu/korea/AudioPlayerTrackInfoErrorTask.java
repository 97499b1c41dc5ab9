package com.drasaria.lagu.korea;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class AudioPlayerTrackInfoErrorTask implements Runnable
{
	final Audio485446 activity;

	AudioPlayerTrackInfoErrorTask(Audio485446 audio)
	{
		activity = audio;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
