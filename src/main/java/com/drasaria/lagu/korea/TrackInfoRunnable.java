package com.drasaria.lagu.korea;

/**
 * Shows the track dialog with only title and description, leaving the other fields empty.
 */
final class TrackInfoRunnable implements Runnable {

  final Audio485443 activity;

  /**
   * Track whose info is shown in the dialog.
   */
  final AudioItem audioItem;

  TrackInfoRunnable(final Audio485443 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  } // end of constructor method

  @Override
  public final void run() {
    activity.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
    activity.pendingItem = null;
    // Called before the fields are filled, the reverse of the order in TrackInfoDialogCallback.
    activity.infoTask = null;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio485443.DIALOG_TRACK_INFO);
  } // end of run method

} // end of TrackInfoRunnable class
