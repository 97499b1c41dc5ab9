package com.drasaria.lagu.korea;

/**
 * Shows the track info dialog with only the item's own title and description, with no looked-up
 * details.
 */
final class AudioShowDialogTask implements Runnable {
    final AudioSpacer activity;
    final AudioItem item;

    AudioShowDialogTask(AudioSpacer audioSpacer, AudioItem audioItem) {
        this.activity = audioSpacer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        this.activity.hideTrackInfoViews();
        // The other fields are cleared so values from an earlier track do not show.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
