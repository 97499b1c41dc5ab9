package com.drasaria.lagu.korea;

/**
 * Callback that fills the track info dialog from the fetched details for the captured item.
 */
final
class Audio572889$17
implements DialogCallback
{
  final Audio572889 this$0;
  final AudioItem val$currentItem;


  Audio572889$17(Audio572889 this$0, AudioItem val$currentItem)
  {
    this.this$0 = this$0;
    this.val$currentItem = val$currentItem;
  }


  @Override
  public
  void onMetadataLoaded(TrackInfo details)
  {
    this$0.removeDialog(3);
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$currentItem.title;
    // Null details still open the dialog, with artist, album and year left blank.
    if (details != null) {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$currentItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.metadataTask = null;
    // Dialog 3 is removed first so only the info dialog 2 remains visible.
    this$0.showDialog(2);
  }
}
