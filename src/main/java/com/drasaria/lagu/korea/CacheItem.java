package com.drasaria.lagu.korea;

/** What the cache knows of one track, keyed by its uri. */
class CacheItem {
	/** Names are broadcast and stored, so they must not change. */
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * A track the cache has never seen reads as NONE and not complete.
	 */
	CacheState state = CacheState.NONE;
	/** The file at filePath holds the whole track. */
	boolean complete;
	/** Name of the track's file in the cache directory. */
	String filePath = "";
	/** Where to resume playing, in ms. */
	int position;

	static CacheItem empty() {
		// A new item each time, so a caller may change it without touching other items.
		return new CacheItem();
	}
}
