/*
 * Closes the track-info progress dialog on its Audio485443 owner and shows a long toast saying the
 * track info could not be fetched.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable
{
    TrackErrorRunnable(Audio485443 paramAudioplayer) { this.outer = paramAudioplayer; }

    final Audio485443 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
