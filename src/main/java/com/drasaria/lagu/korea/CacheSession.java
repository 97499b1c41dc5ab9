/*
 * Declares what a bound client can do with the download cache: query entries by key, update their
 * state, progress and completeness, queue, cancel or delete downloads, and switch or merge index
 * files. Status changes reach a StatusListener with the key and new state.
 */
package com.drasaria.lagu.korea;

import android.app.PendingIntent;

/** The cache of downloaded tracks, as a bound client uses it. */
interface CacheSession {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	CacheItem getItem(String key);

	boolean contains(String key);

	boolean hasFile(String key);

	String getFilePath(String key);

	String getSourceUrl(String key);

	boolean download(String key);

	void setComplete(String key, boolean complete);

	void setProgress(String key, int position);

	void setStatus(String key, CacheItem.CacheState status);

	void updateProgress(String key, int position, CacheItem.CacheState status);

	void mergeAndDelete(String oldCacheFilename);

	void switchCache(String cacheFilename);

	void cancelDownload(String key);

	boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCached(String key);

	String getDirectory();
}
