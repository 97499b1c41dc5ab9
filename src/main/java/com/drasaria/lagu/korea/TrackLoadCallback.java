/*
 * Listener given to LiveStreamInfoTask for one AudioItem. On success it passes that item and the
 * load result to the owner's showTrackInfo. On error it stores the filename in lastBadHtml only
 * for NOT_A_STATUS_PAGE and NO_STATUS_PAGE and ignores every other code.
 */
package com.drasaria.lagu.korea;

final class TrackLoadCallback implements LiveStreamInfoTask.AudioLoadListener
{
    TrackLoadCallback(Audio485443 paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audio485443 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        outer.showTrackInfo(this.item, loadResult);
    }
    @Override
    public final void onError(String filename, int code)
    {
        // Remember the track name for the error codes -3 and -1
        if (code == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
            outer.lastBadHtml = filename;
        } else if (code == LiveStreamInfoTask.NO_STATUS_PAGE) {
            outer.lastBadHtml = filename;
        }
    }
}
