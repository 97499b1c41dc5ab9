package com.drasaria.lagu.korea;

/**
 * Fills the track info dialog for one item. Artist, album and year come from the loaded details
 * when there are any.
 */
final class AudioInfoCallback implements TrackInfoCallback {
    final AudioSpacer activity;
    final AudioItem item;

    AudioInfoCallback(AudioSpacer audioSpacer, AudioItem audioItem) {
        this.activity = audioSpacer;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails trackDetails) {
        // Dialog 3 is closed before dialog 2 opens, so both are never shown at once.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.activity.trackInfoArtist = trackDetails.artist;
            this.activity.trackInfoAlbum = trackDetails.album;
            this.activity.trackInfoYear = trackDetails.year;
        } else {
            // Null details blank these fields instead of leaving values from the previous track.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfoViews();
        this.activity.showDialog(2);
    }
}
