package com.drasaria.lagu.korea;

/**
 * Fallback when metadata is unavailable. It shows dialog 2 with only the file name and path, and
 * the other fields left empty.
 */
final class TrackRetryRunnable implements Runnable
{
    TrackRetryRunnable(Audioplayer_1582304805_f342047f8d paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audioplayer_1582304805_f342047f8d outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1582304805_f342047f8d.dismissTrackInfoLookup(outer);
        // Unlike the metadata callback, this refresh runs before the fields are filled and
        // trackInfoReady is set.
        Audioplayer_1582304805_f342047f8d.refreshTrackInfo(outer);
        outer.trackInfoFileName = this.item.fileName;
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoPath = this.item.path;
        Audioplayer_1582304805_f342047f8d.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
