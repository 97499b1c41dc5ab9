package com.drasaria.lagu.korea;

/**
 * Shows the track dialog with only title and subtitle, leaving the other fields empty.
 */
final class TrackInfoRunnable implements Runnable {

  final Audioplayer_1582304099_8ab3a38fd9 activity;

  /**
   * Track whose info is shown in the dialog.
   */
  final AudioItem audioItem;

  TrackInfoRunnable(final Audioplayer_1582304099_8ab3a38fd9 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  } // end of constructor method

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1582304099_8ab3a38fd9.clearTrackInfo(activity);
    // Called before the fields are filled, the reverse of the order in TrackInfoDialogCallback.
    Audioplayer_1582304099_8ab3a38fd9.resetTrackDisplay(activity);
    // initialize a new record
    activity.dialogTitle = audioItem.title;
    activity.dialogArtist = "";
    activity.dialogSong = "";
    activity.dialogAlbum = "";
    activity.dialogNote = "";
    activity.dialogSubtitle = audioItem.subtitle;
    Audioplayer_1582304099_8ab3a38fd9.applyTrackFields(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  } // end of run method

} // end of TrackInfoRunnable class
