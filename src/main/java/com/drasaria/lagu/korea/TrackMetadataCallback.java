package com.drasaria.lagu.korea;

/**
 * Fills the player's track-info fields from looked-up metadata, then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackMetadataCallback implements DialogCallback
{
    TrackMetadataCallback(Audioplayer_1582304805_f342047f8d paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audioplayer_1582304805_f342047f8d outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo info)
    {
        outer.removeDialog(3);
        Audioplayer_1582304805_f342047f8d.dismissTrackInfoLookup(outer);
        outer.trackInfoFileName = this.item.fileName;
        // With no metadata the fields are cleared to empty text rather than left null, so the
        // dialog still opens.
        if (info != null) {
            outer.trackInfoTitle = info.title;
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
        } else {
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoGenre = "";
        outer.trackInfoPath = this.item.path;
        Audioplayer_1582304805_f342047f8d.applyTrackInfo(outer);
        // The ready flag is set after the fields are applied, so the refresh and the dialog see
        // complete data.
        outer.trackInfoReady = true;
        Audioplayer_1582304805_f342047f8d.refreshTrackInfo(outer);
        outer.showDialog(2);
    }
}
