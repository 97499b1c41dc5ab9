package com.drasaria.lagu.korea;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched. No info dialog follows.
 */
final class TrackErrorRunnable implements Runnable
{
    TrackErrorRunnable(Audioplayer_1582304805_f342047f8d paramAudioplayer) { this.outer = paramAudioplayer; }

    final Audioplayer_1582304805_f342047f8d outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
