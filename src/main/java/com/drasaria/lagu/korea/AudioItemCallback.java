/*
 * Passes stream-info results back to the activity: a successful load goes to showTrackInfo with
 * the stored item, and an error keeps the returned HTML only for NOT_A_STATUS_PAGE or
 * NO_STATUS_PAGE.
 */
package com.drasaria.lagu.korea;

final class AudioItemCallback implements LiveStreamInfoTask.AudioLoadListener {
    final Audio522400 activity;
    final AudioItem item;

    AudioItemCallback(Audio522400 audio522400, AudioItem audioItem) {
        this.activity = audio522400;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String fromHtml, int errorCode) {
        // Any other error code is dropped without changing the activity.
        if (errorCode == LiveStreamInfoTask.NOT_A_STATUS_PAGE || errorCode == LiveStreamInfoTask.NO_STATUS_PAGE) {
            this.activity.lastBadHtml = fromHtml;
        }
    }
}
