/*
 * When metadata for an item arrives, closes the progress dialog, fills the activity's track-info
 * fields from the item and the optional TrackInfo, clears the pending task, and opens the content
 * dialog.
 */
package com.drasaria.lagu.korea;

final class AudioPlayerAltTrackInfoCallback implements DialogCallback
{
	final Audio485448 activity;
	final AudioItem item;

	AudioPlayerAltTrackInfoCallback(Audio485448 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        activity.removeDialog(Audio485448.DIALOG_TRACK_INFO_PROGRESS);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        // Called last, so every field is set before the dialog reads it.
        activity.showDialog(Audio485448.DIALOG_TRACK_INFO_CONTENT);
    }

}
