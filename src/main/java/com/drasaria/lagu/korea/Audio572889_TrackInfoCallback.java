/*
 * Takes the tags loaded for a track and fills the screen's track-info fields from them, using
 * empty artist, album and year when no tags came back, then clears the pending task and shows
 * dialog 2 in place of dialog 3.
 */
package com.drasaria.lagu.korea;

final
class Audio572889_TrackInfoCallback
implements DialogCallback
{
  final Audio572889 activity;
  final AudioItem item;


  Audio572889_TrackInfoCallback(Audio572889 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }


  @Override
  public
  void onMetadataLoaded(TrackInfo details)
  {
    activity.removeDialog(3);
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    if (details != null) {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.metadataTask = null;
    activity.showDialog(2);
  }
}
