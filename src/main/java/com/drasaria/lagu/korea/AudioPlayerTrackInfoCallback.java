package com.drasaria.lagu.korea;

/**
 * Fills the activity's track-info fields from a lookup result, then reopens dialog 2.
 */
final class AudioPlayerTrackInfoCallback implements DialogCallback
{
	final Audio485446 activity;
	final AudioItem item;

	AudioPlayerTrackInfoCallback(Audio485446 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onResult(TrackInfo info)
    {
        // Dialog 3 is removed before anything else, so the loading dialog is never left showing.
        activity.removeDialog(3);
        Audio485446.dismissLoadingState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A null result still opens the dialog, with blank artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        Audio485446.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // This reset runs after the fields are set and the views refreshed, unlike the fallback,
        // which resets first.
        Audio485446.resetTrackInfoFields(activity);
        activity.showDialog(2);
    }

}
