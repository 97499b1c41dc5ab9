package com.drasaria.lagu.korea;

/**
 * Forwards load results to the activity and records the failed filename for some errors.
 */
final class TrackLoadListener implements LiveStreamInfoTask.AudioLoadListener {

  final Audio485443 activity;

  /**
   * Track being loaded; passed on together with the load result.
   */
  final AudioItem audioItem;

  TrackLoadListener(final Audio485443 activity, final AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  } // end of constructor method

  @Override
  public final void onLoaded(final LoadResult loadResult) {
    activity.showTrackInfo(audioItem, loadResult);
  } // end of onLoaded method

  @Override
  public final void onError(final String filename, final int error) {
    // remember the file only for these two error codes
    if (error == LiveStreamInfoTask.NOT_A_STATUS_PAGE || error == LiveStreamInfoTask.NO_STATUS_PAGE) {
      activity.lastBadHtml = filename;
    }
  } // end of onError method

} // end of TrackLoadListener class
