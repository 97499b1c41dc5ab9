/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string; the
 * activity's track-info fields stay unchanged.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio522400 activity;

    AudioTrackInfoErrorTask(Audio522400 audio522400) {
        this.activity = audio522400;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
