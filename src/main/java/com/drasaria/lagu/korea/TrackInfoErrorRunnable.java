package com.drasaria.lagu.korea;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast telling the user the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {

  final Audio485443 activity;

  TrackInfoErrorRunnable(final Audio485443 activity) {
    this.activity = activity;
  } // end of constructor method

  @Override
  public final void run() {
    activity.removeDialog(Audio485443.DIALOG_INFO_PROGRESS);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } // end of run method

} // end of TrackInfoErrorRunnable class
