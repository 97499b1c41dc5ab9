package com.drasaria.lagu.korea;

/**
 * Listener for a track info lookup on one item. It forwards the result to the activity.
 */
final class AudioItemCallback implements TrackInfoTask.LoadListener {
    final AudioSpacer activity;
    final AudioItem item;

    AudioItemCallback(AudioSpacer audioSpacer, AudioItem audioItem) {
        this.activity = audioSpacer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String fromHtml, int errorCode) {
        // Only error codes -3 and -1 keep the HTML that failed. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = fromHtml;
        }
    }
}
