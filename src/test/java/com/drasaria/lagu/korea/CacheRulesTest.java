/*
 * Checks the cache rules at two levels under Robolectric: AudioCacheMap's index round trip, merge
 * and capacity eviction, and AudioCacheService's storage checks, repeat downloads and failures.
 * The service tests record broadcasts in order with listen and drive the service through Host.run,
 * which hands started intents to it until nothing is left.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	/**
	 * Host serves this URL on port 8642; its path "/downloadable.wav" is also the key Host's
	 * missing set matches.
	 */
	private static final String SONG = "http://localhost:8642/downloadable.wav";

	/** The cache service's broadcasts, by action name. */
	private static List<String> listen(Host host) {
		List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();

		for (String action : new String[]{ "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR" }) {
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast." + action);
		}

		// A filter matches only intents whose every category it lists, so broadcasts carrying
		// CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
				// recorded as "DOWNLOADED" and the list prints as "[DOWNLOADED, ...]".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);

		return heard;
	}

	@Test
	public void theIndexIsWrittenReadAndMerged() throws Exception {
		try (Host host = new Host()) {
			// Capacity 2 and no removal listener, so nothing is evicted in this test.
			AudioCacheMap map = new AudioCacheMap(2, null);

			map.setFilePath(SONG, map.createFilePath(SONG));
			map.setDownloaded(SONG, true);
			map.updateProgress(SONG, 1500, CacheItem.CacheState.PAUSED);
			// Writing through host.app and reading back must keep complete, position 1500, state
			// PAUSED and the file path.
			map.write(host.app, "index.dat");

			AudioCacheMap read = AudioCacheMap.read(host.app, "index.dat");
			CacheItem item = read.getItem(SONG);

			assertTrue(item.complete);
			assertEquals(1500, item.position);
			assertEquals(CacheItem.CacheState.PAUSED, item.state);
			assertEquals(map.getFilePath(SONG), read.getFilePath(SONG));

			AudioCacheMap other = new AudioCacheMap(2, null);

			other.setStatus("a", CacheItem.CacheState.QUEUED);
			other.setStatus(SONG, CacheItem.CacheState.ERROR);
			// Merging adds "a", which read lacks, but SONG keeps read's PAUSED rather than other's
			// ERROR.
			read.merge(other);

			assertEquals(CacheItem.CacheState.QUEUED, read.getStatus("a"));
			assertEquals("an entry the map has is kept", CacheItem.CacheState.PAUSED, read.getStatus(SONG));
		}
	}

	@Test
	public void pastItsCapacityTheIndexDropsTheLeastUsedEntryAndItsFile() throws Exception {
		List<String> deleted = new ArrayList<String>();
		// Capacity 1; the listener records each removed key joined with its third argument, e.g.
		// SONG + "true".
		AudioCacheMap map = new AudioCacheMap(1, (key, path, done) -> deleted.add(key + done));
		File file = new File(map.createFilePath(SONG));

		file.getParentFile().mkdirs();
		// A real file is made so that its deletion on eviction can be seen.
		assertTrue(file.createNewFile());
		map.setFilePath(SONG, file.getPath());
		// A second key passes capacity 1, so SONG is dropped together with its file.
		map.setStatus("other", CacheItem.CacheState.QUEUED);

		assertFalse(map.contains(SONG));
		assertFalse(file.exists());
		assertEquals(SONG + "true", deleted.get(0));
	}

	@Test
	public void downloadsNeedStorageAndAreNotRepeated() throws Exception {
		try (Host host = new Host()) {
			AudioCacheService cache = host.service(AudioCacheService.class);
			List<String> heard = listen(host);

			// With storage unmounted, both enqueuing and deleting refuse and return false.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			assertFalse(cache.enqueueDownload(SONG, false, false, null));
			assertFalse(cache.deleteCached(SONG));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			assertTrue(cache.download(SONG));
			host.run();
			// The second download of the same URL finds it cached, so the broadcasts read
			// DOWNLOADED then ALREADY_IN_CACHE.
			assertTrue(cache.download(SONG));
			host.run();

			assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", heard.toString());
			assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
			assertTrue("no download runs, so no notification is left", shadowOf(cache).isForegroundStopped());
		}
	}

	@Test
	public void aFailedDownloadIsReported() throws Exception {
		try (Host host = new Host()) {
			AudioCacheService cache = host.service(AudioCacheService.class);
			List<String> heard = listen(host);

			// Host answers 404 for this path, so the download ends in ERROR and leaves no file at
			// the cache path.
			host.missing.add("/downloadable.wav");
			cache.download(SONG);
			host.run();

			assertEquals("[ERROR]", heard.toString());
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(SONG).state);
			assertFalse(new File(cache.getFilePath(SONG)).exists());
		}
	}
}
