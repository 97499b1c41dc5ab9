package com.drasaria.lagu.korea;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio572889$19 implements Runnable
{
  final Audio572889 this$0;


  Audio572889$19(Audio572889 this$0)
  {
    this.this$0 = this$0;
  }


  @Override
  public
  void run()
  {
    this$0.removeDialog(3);
    final Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG);
    toast.show();
  }
}
