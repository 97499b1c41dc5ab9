package com.drasaria.lagu.korea;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the track info lookups, which run off the main thread and can be cancelled. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Reads the tags that a retriever with its data source set has found. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();

		try {
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return info;
	}
}
