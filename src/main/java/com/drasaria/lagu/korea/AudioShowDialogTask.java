/*
 * Opens the track-info dialog for an item with no fetched metadata. It clears the pending state,
 * takes only the title and description from the item, blanks the other fields and replaces dialog
 * 3 with dialog 2.
 */
package com.drasaria.lagu.korea;

final class AudioShowDialogTask implements Runnable {
    final Audio522400 activity;
    final AudioItem item;

    AudioShowDialogTask(Audio522400 audio522400, AudioItem audioItem) {
        this.activity = audio522400;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resets the scroll position, as AudioInfoCallback does, so each dialog opens with the
        // same state.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
