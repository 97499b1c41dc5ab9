/*
 * Checks caching as the screens show it: tests open screens through Host, choose entries of a
 * row's track menu by group id, then look at the cache file on disk, the row's detail text and the
 * player. The helpers read a row's second text line, the AudioItem uri behind a row, and the cache
 * file path the service gives for a uri. Host.run after each step lets started service intents
 * finish before asserting.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Group ids of the track menu entries; Host.menu collects the group argument of each add, and
	 * Host.entry puts the group here and the row in the item id.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL = 13;
	private static final int DELETE = 19;
	private static final String SONG = "http://localhost:8642/downloadable.wav";

	private static String details(Activity screen, int row) {
		return ((TextView)Host.row(screen, row).findViewById(android.R.id.text2)).getText().toString();
	}

	private static String uri(Activity screen, int row) {
		return ((AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter())
				.getItem(row)).uri;
	}

	private static File cached(Host host, String uri) {
		return new File(host.service(AudioCacheService.class).getFilePath(uri));
	}

	@Test
	public void aDownloadedTrackIsCachedShownAndDeleted() throws Exception {
		try (Host host = new Host()) {
			for (Class<? extends Activity> type : Host.SCREENS) {
				Activity screen = host.open(type).get();
				PlaylistAdapter.ContextMenuListener menu = (PlaylistAdapter.ContextMenuListener)screen;
				// The first track from the server.
				int row = type == Audio485443.class ? 2 : 1;
				String uri = uri(screen, row);

				// Before a download both download entries are offered; afterwards the menu must
				// offer DELETE.
				assertTrue(Host.menu(menu, row).containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
				host.choose(screen, DOWNLOAD, row);

				assertTrue(type.getSimpleName(), cached(host, uri).isFile());
				assertTrue(details(screen, row).endsWith("downloaded"));
				assertTrue(Host.menu(menu, row).contains(DELETE));

				host.choose(screen, DELETE, row);
				// The delete may finish on another thread, so await polls up to 250 times, 20 ms
				// apart, running the app between checks (about 5 s).
				host.await(() -> !cached(host, uri).exists());
				assertFalse(cached(host, uri).exists());
			}
		}
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		try (Host host = new Host()) {
			Audio485448 screen = host.open(Audio485448.class).get();
			AudioService player = host.service(AudioService.class);

			host.choose(screen, DOWNLOAD_AND_PLAY, 1);

			assertTrue(cached(host, uri(screen, 1)).isFile());
			assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
			assertEquals("Winter Letter", player.getCurrentItem().title);
			// After the download the player is given the cached file, so it must not report
			// streaming.
			assertFalse("plays the file, not the stream", player.isStreaming());
		}
	}

	@Test
	public void downloadAndPlayTakesOverFromAnotherScreensList() throws Exception {
		try (Host host = new Host()) {
			Audio485443 first = host.open(Audio485443.class).get();
			AudioService player = host.service(AudioService.class);

			// The first screen plays row 0, stops and finishes, leaving its list with the player;
			// the second screen's download and play must replace it.
			Host.row(first, 0).performClick();
			first.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			first.finish();
			host.run();

			Audio485448 screen = host.open(Audio485448.class).get();

			host.choose(screen, DOWNLOAD_AND_PLAY, 1);
			// Playback starts only after the download completes, hence the wait.
			host.await(() -> player.isPlaying());

			assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
			assertEquals("Winter Letter", player.getCurrentItem().title);
			assertFalse("plays the file, not the stream", player.isStreaming());
		}
	}

	@Test
	public void aDownloadStartedBeforeTheScreenBindsIsKept() throws Exception {
		try (Host host = new Host()) {
			// The download is started straight at the service before any screen exists; the screen
			// that opens later must still show SONG at row 2 as downloaded.
			host.app.startService(new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null, host.app,
					AudioCacheService.class).putExtra("com.drasaria.lagu.korea.extra.FROM_URI", SONG));
			host.run();

			Audio485443 screen = host.open(Audio485443.class).get();

			assertEquals(SONG, uri(screen, 2));
			assertTrue(details(screen, 2).endsWith("downloaded"));
		}
	}

	@Test
	public void aDeleteEndsAfterTheServiceIsGone() throws Exception {
		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			List<String> deleted = new ArrayList<String>();
			// Collects the FROM_URI extra of each DELETED broadcast.
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					deleted.add(intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI"));
				}
			}, filter);
			host.choose(screen, DOWNLOAD, 2);
			// Called without Host.run, so the delete is still pending when onDestroy runs; the
			// exact list [SONG] shows it completes once anyway.
			screen.onContextItemSelected(Host.entry(DELETE, 2));
			cache.onDestroy();
			host.await(() -> !deleted.isEmpty());

			assertEquals(Arrays.asList(SONG), deleted);
		}
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		try (Host host = new Host()) {
			Audio572889 screen = host.open(Audio572889.class).get();

			// Without Host.run the download stays QUEUED, which is when CANCEL is offered;
			// Host.run hands CANCEL intents over first.
			screen.onContextItemSelected(Host.entry(DOWNLOAD, 1));
			assertEquals(CacheItem.CacheState.QUEUED, host.service(AudioCacheService.class).getItem(uri(screen, 1)).state);
			assertTrue(Host.menu(screen, 1).contains(CANCEL));
			host.choose(screen, CANCEL, 1);

			assertFalse(cached(host, uri(screen, 1)).exists());
			assertTrue(details(screen, 1).endsWith("cancelled"));
		}
	}

	@Test
	public void theCacheIndexOutlivesTheService() throws Exception {
		String uri;

		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();

			uri = uri(screen, 2);
			host.choose(screen, DOWNLOAD, 2);
			screen.finish();
			host.service(AudioCacheService.class).onDestroy();
			host.run();
			// Destroying the service leaves the index in audio_cache.dat in the app's files
			// directory.
			assertTrue(host.app.getFileStreamPath("audio_cache.dat").isFile());
		}

		// The new host is a new process, which knows no cache map until it loads the index.
		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();

			// The fresh service knows the entry only from the saved index, which must mark it
			// complete.
			assertTrue(host.service(AudioCacheService.class).getItem(uri).complete);
			assertTrue(details(screen, 2).endsWith("downloaded"));
		}
	}
}
