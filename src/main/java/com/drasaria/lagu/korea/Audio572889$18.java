package com.drasaria.lagu.korea;

/**
 * Shows the track info dialog with only the title and description, clearing every other field.
 */
final class Audio572889$18
implements Runnable
{
  final Audio572889 this$0;
  final AudioItem val$currentItem;


  Audio572889$18(Audio572889 this$0, AudioItem val$currentItem)
  {
    this.this$0 = this$0;
    this.val$currentItem = val$currentItem;
  }


  @Override
  public
  void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoItem = null;
    // The view is refreshed before the fields are reset here, unlike in the details callback.
    this$0.metadataTask = null;
    this$0.trackInfoTitle = val$currentItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$currentItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
