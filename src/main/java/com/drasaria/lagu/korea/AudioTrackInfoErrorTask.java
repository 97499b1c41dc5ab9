package com.drasaria.lagu.korea;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class AudioTrackInfoErrorTask implements Runnable {
    final AudioSpacer activity;

    AudioTrackInfoErrorTask(AudioSpacer audioSpacer) {
        this.activity = audioSpacer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
