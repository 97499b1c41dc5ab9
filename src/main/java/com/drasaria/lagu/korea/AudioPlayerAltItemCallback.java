/*
 * Receives the result of a LiveStreamInfoTask lookup for one AudioItem and passes it to the
 * Audio485448 activity: a success shows the track info, and two failure codes keep the returned
 * HTML.
 */
package com.drasaria.lagu.korea;

final class AudioPlayerAltItemCallback implements LiveStreamInfoTask.AudioLoadListener
{
	final Audio485448 activity;
	final AudioItem item;

	AudioPlayerAltItemCallback(Audio485448 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int failureCode)
	{
		// Other failure codes are ignored.
		if (failureCode == LiveStreamInfoTask.NOT_A_STATUS_PAGE || failureCode == LiveStreamInfoTask.NO_STATUS_PAGE)
			activity.lastBadHtml = html;
	}
}
