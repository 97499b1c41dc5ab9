/*
 * When run, removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.drasaria.lagu.korea;

import android.widget.Toast;

final class Audio572889_TrackInfoError implements Runnable
{
  final Audio572889 activity;


  Audio572889_TrackInfoError(Audio572889 activity)
  {
    this.activity = activity;
  }


  @Override
  public
  void run()
  {
    activity.removeDialog(3);
    final Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG);
    toast.show();
  }
}
