/*
 * When metadata for one AudioItem arrives, closes the progress dialog and clears the pending item
 * and the info task. It then fills the owner's track-info fields from the item and the metadata
 * and opens the track-info dialog.
 */
package com.drasaria.lagu.korea;

final class TrackMetadataCallback implements DialogCallback
{
    TrackMetadataCallback(Audio485443 paramAudioplayer, AudioItem paramAudioItem) {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    final Audio485443 outer;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        outer.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Metadata never supplies this field, so it is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The dialog starts scrolled to the top for each newly shown track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.infoTask = null;
        outer.showDialog(Audio485443.DIALOG_TRACK_INFO);
    }
}
