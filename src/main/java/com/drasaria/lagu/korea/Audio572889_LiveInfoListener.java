/*
 * Receives the outcome of a LiveStreamInfoTask lookup for one AudioItem and passes successful info
 * to the activity's showTrackInfo.
 */
package com.drasaria.lagu.korea;

final
class Audio572889_LiveInfoListener
implements LiveStreamInfoTask.AudioLoadListener
{
  final Audio572889 activity;
  final AudioItem item;


  Audio572889_LiveInfoListener(Audio572889 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }


  @Override
  public
  void onLoaded(LoadResult info)
  {
    activity.showTrackInfo(item, info);
  }


  @Override
  public
  void onError(String html, int err)
  {
    // Only these two status-page errors keep the HTML in lastBadHtml; other errors are ignored.
    if (err == LiveStreamInfoTask.NOT_A_STATUS_PAGE || err == LiveStreamInfoTask.NO_STATUS_PAGE) {
      activity.lastBadHtml = html;
    }
  }
}
