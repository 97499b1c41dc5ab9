/*
 * Reads the tags of the first URL given, with an empty header map, in doInBackground, then passes
 * the resulting TrackInfo to the callback's onMetadataLoaded.
 */
package com.drasaria.lagu.korea;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
class StreamInfoTask extends MetadataTask<String, TrackInfo> {
	private final DialogCallback callback;

	StreamInfoTask(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}
