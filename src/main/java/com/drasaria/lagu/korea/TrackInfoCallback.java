package com.drasaria.lagu.korea;

/**
 * Fills the activity's dialog fields from fetched track info, then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoCallback implements DialogCallback {

  final Audio485443 activity;

  /**
   * Track whose info is shown in the dialog.
   */
  final AudioItem audioItem;

  TrackInfoCallback(final Audio485443 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  } // end of constructor method

  @Override
  public final void onMetadataLoaded(final TrackInfo trackInfo) {
    // The progress dialog goes before the info dialog is shown.
    activity.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
    activity.pendingItem = null;
    activity.trackInfoTitle = audioItem.title;
    // Without track info, artist, album and year are set to empty strings so nothing left over
    // from an earlier track is shown.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // Always empty here, whatever the track.
    activity.trackInfoShoutcast = "";
    
    // Taken from the playlist item, not the tags, so it is set even without track info.
    activity.trackInfoDescription = audioItem.description;
    // The info dialog opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // Unlike TrackInfoRunnable, this resets the display after the fields are applied and
    // showingTrackInfo is set.
    activity.infoTask = null;
    // Every field is set before this call, so the dialog gets this track's values.
    activity.showDialog(Audio485443.DIALOG_TRACK_INFO);
  } // end of onMetadataLoaded method

} // end of TrackInfoCallback class
