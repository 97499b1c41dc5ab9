/*
 * Fills the screen's track-info fields from the track alone, with empty artist, album and year,
 * then clears the pending task and swaps dialog 3 for dialog 2, as the tag callback does when no
 * tags load.
 */
package com.drasaria.lagu.korea;

final class Audio572889_TrackInfoFallback
implements Runnable
{
  final Audio572889 activity;
  final AudioItem item;


  Audio572889_TrackInfoFallback(Audio572889 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }


  @Override
  public
  void run()
  {
    activity.removeDialog(3);
    activity.trackInfoItem = null;
    activity.metadataTask = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
