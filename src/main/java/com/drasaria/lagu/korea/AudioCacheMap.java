package com.drasaria.lagu.korea;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: uri to CacheItem, kept in the order of last use. Past its capacity the least
 * used entry is dropped and its file deleted. Services on other threads read and write it, so
 * every method holds the map's lock.
 */
class AudioCacheMap {
	interface DeleteCallback {
		void onDelete(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0, anything added through obtain or merge is trimmed away at once, so this map
	 * stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called outside the map's lock, after each setStatus.
	 */
	CacheSession.StatusListener statusListener;
	DeleteCallback deleteCallback;
	private final int capacity;
	/**
	 * The map is in access order: iteration runs from least to most recently used. get() counts as
	 * a use, but containsKey() does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	/** The index that the screens' cache service uses, once the service has selected it. */
	static AudioCacheMap current() {
		return AudioCacheService.findMap("audio_cache.dat");
	}

	AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * A missing key gives CacheItem.empty(), never null, and adds no entry.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);

		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Callers must hold the lock. A new entry is the newest, so the trim it triggers drops older
	 * entries first.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}

		return item;
	}

	/**
	 * Drops entries from the eldest end until the size is within capacity. A file is deleted only
	 * when it exists and a deleteCallback is set; the entry is dropped either way.
	 */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();

		while (items.size() > capacity && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			String path = pathOf(entry.getValue().filePath);

			eldest.remove();

			if (path.length() > 0 && new File(path).exists() && deleteCallback != null) {
				deleteCallback.onDelete(entry.getKey(), path, new File(path).delete());
			}
		}
	}

	/**
	 * Checks only for a recorded file name, not for the file on disk.
	 */
	synchronized boolean hasFile(String key) {
		return items.containsKey(key) && items.get(key).filePath.length() > 0;
	}

	/**
	 * The full path of a track's file, given its uri or the file name that an entry holds; ""
	 * when an entry has no file.
	 */
	synchronized String getFilePath(String keyOrFileName) {
		// Only the last part of a name is kept, so "x/a.mp3" gives "<cache directory>/a.mp3".
		return pathOf(items.containsKey(keyOrFileName) ? items.get(keyOrFileName).filePath : keyOrFileName);
	}

	private String pathOf(String fileName) {
		return fileName != null && fileName.length() > 0 ? new File(getDirectory(), new File(fileName)
				.getName()).getPath() : "";
	}

	synchronized String getSourceUrl(String key) {
		return items.containsKey(key) ? key : "";
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * The listener is read under the lock but called after the lock is released, so it can call
	 * back into the map.
	 */
	void setStatus(String key, CacheItem.CacheState status) {
		CacheSession.StatusListener listener;

		synchronized (this) {
			obtain(key).state = status;
			listener = statusListener;
		}

		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	synchronized void setDownloaded(String key, boolean complete) {
		obtain(key).complete = complete;
	}

	synchronized void setProgress(String key, int position) {
		obtain(key).position = position;
	}

	/**
	 * These are two separate locks, so another thread may see the new position before the new
	 * status.
	 */
	void updateProgress(String key, int position, CacheItem.CacheState status) {
		setProgress(key, position);
		setStatus(key, status);
	}

	/** Keeps the name of the file, which lies in the cache directory. */
	synchronized void setFilePath(String key, String path) {
		obtain(key).filePath = new File(path).getName();
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.drasaria.lagu.korea/files/audio_cache").getPath();
	}

	/** The file a download of uri goes to: its name, made unique by the uri's hash. */
	String createFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** Takes in the entries of other that this map lacks. */
	void merge(AudioCacheMap other) {
		// Entries are copied under other's lock and then added under this one; the two locks are
		// never held together. Existing entries win, and added items are shared, not copied. Added
		// entries count as newest, so the trim drops this map's own eldest entries first.
		List<Map.Entry<String, CacheItem>> entries;

		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}

		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}

			trim();
		}
	}

	/** Reads an index file of the app's private files; throws FileNotFoundException if absent. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// This map has no deleteCallback. Lines are put without trimming, so it may exceed
		// capacity until the next obtain or merge.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
				context.getFileStreamPath(filename)), "UTF-8"))) {
			String line;

			while ((line = in.readLine()) != null) {
				// The fields are key, file name, state name, complete and position. The -1 limit
				// keeps empty trailing fields, so an entry with no file still has five.
				String[] fields = line.split("\t", -1);

				if (fields.length != 5) {
					throw new IOException("Not a cache index line: " + line);
				}

				CacheItem item = new CacheItem();

				item.filePath = fields[1];
				item.state = CacheItem.CacheState.valueOf(fields[2]);
				item.complete = Boolean.parseBoolean(fields[3]);
				item.position = Integer.parseInt(fields[4]);
				map.items.put(fields[0], item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}

		return map;
	}

	/** Writes the index to the app's private files: a line per entry, fields between tabs. */
	synchronized void write(Context context, String filename) throws IOException {
		File target = context.getFileStreamPath(filename);
		// Writing to a temporary file and then renaming it leaves the old index in place if the
		// write fails.
		File temporary = new File(target.getPath() + ".tmp");

		try (Writer out = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
			// Iterating does not change the access order. Lines go eldest first, so read restores
			// the same order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();

				out.write(entry.getKey() + "\t" + item.filePath + "\t" + item.state.name() + "\t"
						+ item.complete + "\t" + item.position + "\n");
			}
		}

		if (!temporary.renameTo(target)) {
			throw new IOException("Cannot write " + target);
		}
	}
}
