/*
 * Shows track info from the item's own title and description only, with every other field blank,
 * after closing the progress dialog. The activity ends in the same state as
 * AudioPlayerAltTrackInfoCallback leaves it when it gets null info.
 */
package com.drasaria.lagu.korea;

final class AudioPlayerAltTrackInfoFallback implements Runnable
{
	final Audio485448 activity;
	final AudioItem item;

	AudioPlayerAltTrackInfoFallback(Audio485448 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(Audio485448.DIALOG_TRACK_INFO_PROGRESS);
        activity.trackInfoItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio485448.DIALOG_TRACK_INFO_CONTENT);
    }

}
