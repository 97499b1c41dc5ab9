package com.drasaria.lagu.korea;

/**
 * Listener that shows track info once loaded for the captured item.
 */
final
class Audio572889$16
implements LiveStreamInfoTask.AudioLoadListener
{
  final Audio572889 this$0;
  final AudioItem val$item;


  Audio572889$16(Audio572889 this$0, AudioItem val$item)
  {
    this.this$0 = this$0;
    this.val$item = val$item;
  }


  @Override
  public
  void onLoaded(LoadResult info)
  {
    this$0.showTrackInfo(val$item, info);
  }


  @Override
  public
  void onError(String html, int err)
  {
    // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
    if (err == -3 || err == -1) {
      this$0.lastBadHtml = html;
    }
  }
}
