/*
 * Forwards the result of a live stream info lookup to the activity's track info display. When the
 * response was not a usable status page, it keeps that HTML in lastBadHtml.
 */
package com.drasaria.lagu.korea;

final class Audio485443_LiveInfoListener implements LiveStreamInfoTask.AudioLoadListener {

	Audio485443_LiveInfoListener(Audio485443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == LiveStreamInfoTask.NOT_A_STATUS_PAGE || status == LiveStreamInfoTask.NO_STATUS_PAGE)
			audio.lastBadHtml = html;
	}

	final Audio485443 audio;
	final AudioItem item;
}
