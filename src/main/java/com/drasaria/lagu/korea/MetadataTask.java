package com.drasaria.lagu.korea;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/** Base of the track info lookups, which run off the main thread and can be cancelled. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * Reads a track's tags with a retriever that source points at its data, or returns null when
	 * it cannot be read. The retriever is released either way.
	 */
	static TrackInfo readTags(Consumer<MediaMetadataRetriever> source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// A source that cannot be set or read throws a RuntimeException, which is turned into
			// a null result.
			source.accept(retriever);

			TrackInfo info = new TrackInfo();

			// extractMetadata returns null for a missing tag, so any field may be null.
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

			return info;
		} catch (RuntimeException e) {
			e.printStackTrace();

			return null;
		} finally {
			try {
				// An error on release is only logged, so it never replaces the result.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
