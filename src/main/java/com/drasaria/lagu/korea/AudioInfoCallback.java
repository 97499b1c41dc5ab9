/*
 * Takes the metadata result for an audio item, fills the activity's track-info fields from it and
 * the item, clears the pending item and task, and replaces dialog 3 with dialog 2.
 */
package com.drasaria.lagu.korea;

final class AudioInfoCallback implements DialogCallback {
    final Audio522400 activity;
    final AudioItem item;

    AudioInfoCallback(Audio522400 audio522400, AudioItem audioItem) {
        this.activity = audio522400;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackDetails) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog: artist, album and year become empty strings,
        // while the title and description come from the item.
        if (trackDetails != null) {
            this.activity.trackInfoArtist = trackDetails.artist;
            this.activity.trackInfoAlbum = trackDetails.album;
            this.activity.trackInfoYear = trackDetails.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTask = null;
        this.activity.showDialog(2);
    }
}
