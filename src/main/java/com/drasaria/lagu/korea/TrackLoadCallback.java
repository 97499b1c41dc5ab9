package com.drasaria.lagu.korea;

/**
 * Load callback for one AudioItem. It passes a loaded result on to the player and records the file
 * name for some error codes.
 */
final class TrackLoadCallback implements TrackLoader.AudioLoadListener
{
    TrackLoadCallback(Audioplayer_1582304805_f342047f8d paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audioplayer_1582304805_f342047f8d outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(LoadResult loadResult)
    {
        Audioplayer_1582304805_f342047f8d.handleTrackLoaded(this.outer, this.item,loadResult);
    }
    @Override
    public final void onTrackError(String filename, int id)
    {
        // Remember the track name for the error codes -3 and -1
        if (id == -3) {
            outer.failedTrackName = filename;
        } else if (id == -1) {
            outer.failedTrackName = filename;
        }
    }
}
