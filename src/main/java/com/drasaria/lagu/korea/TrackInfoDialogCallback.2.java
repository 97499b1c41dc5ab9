package com.drasaria.lagu.korea;

/**
 * Fills the activity's dialog fields from fetched track info, then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoDialogCallback implements DialogCallback {

  final Audioplayer_1582304099_8ab3a38fd9 activity;

  /**
   * Track whose info is shown in the dialog.
   */
  final AudioItem audioItem;

  TrackInfoDialogCallback(final Audioplayer_1582304099_8ab3a38fd9 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  } // end of constructor method

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audioplayer_1582304099_8ab3a38fd9.clearTrackInfo(activity);
    // initialize a new record
    activity.dialogTitle = audioItem.title;
    // Without track info, artist, song and album are set to empty strings so nothing left over
    // from an earlier track is shown.
    if (trackInfo != null) {
      activity.dialogArtist = trackInfo.artist;
      activity.dialogSong = trackInfo.song;
      activity.dialogAlbum = trackInfo.album;
    } else {
      activity.dialogArtist = "";
      activity.dialogSong = "";
      activity.dialogAlbum = "";
    }

    activity.dialogNote = "";
    
    activity.dialogSubtitle = audioItem.subtitle;
    Audioplayer_1582304099_8ab3a38fd9.applyTrackFields(activity);
    activity.trackInfoReady = true;
    // Unlike TrackInfoRunnable, this resets the display after the fields are applied and
    // trackInfoReady is set.
    Audioplayer_1582304099_8ab3a38fd9.resetTrackDisplay(activity);
    activity.showDialog(2);
  } // end of onTrackInfo method

} // end of TrackInfoDialogCallback class
