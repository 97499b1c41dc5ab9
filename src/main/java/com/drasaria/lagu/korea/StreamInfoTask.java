package com.drasaria.lagu.korea;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
class StreamInfoTask extends MetadataTask<String, TrackInfo> {
	private final DialogCallback callback;

	StreamInfoTask(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();

			retriever.setDataSource(urls[0], new HashMap<String, String>());

			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();

			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}
