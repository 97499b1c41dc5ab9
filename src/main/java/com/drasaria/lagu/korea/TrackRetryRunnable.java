package com.drasaria.lagu.korea;

/**
 * Fallback when metadata is unavailable. It shows dialog 2 with only the file name and description, and
 * the other fields left empty.
 */
final class TrackRetryRunnable implements Runnable
{
    TrackRetryRunnable(Audio485443 paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audio485443 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
        outer.pendingItem = null;
        // Unlike the metadata callback, this refresh runs before the fields are filled and
        // showingTrackInfo is set.
        outer.infoTask = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio485443.DIALOG_TRACK_INFO);
    }
}
