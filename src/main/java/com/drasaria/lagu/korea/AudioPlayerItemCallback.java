package com.drasaria.lagu.korea;

/**
 * Forwards a stream-info load for one item to the activity, which shows the loaded track info.
 */
final class AudioPlayerItemCallback implements LiveStreamInfoTask.AudioLoadListener
{
	final Audio485446 activity;
	final AudioItem item;

	AudioPlayerItemCallback(Audio485446 activity, AudioItem item)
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
	public final void onFailed(String html, int failureCode)
	{
		// Only failure codes -3 and -1 keep the returned HTML on the activity; every other code
		// drops it.
		if (failureCode == -3 || failureCode == -1)
			activity.lastHtml = html;
	}
}
