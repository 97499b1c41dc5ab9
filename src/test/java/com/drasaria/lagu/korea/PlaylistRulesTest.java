/*
 * Tests the playlist rules: how the playlist manager service reports a load (fresh, stale,
 * missing, broken or cancelled), how a cancel carries over to a later expand, how a cancelled
 * expander builds nothing, and how next, previous and shuffle pick tracks. The helpers build
 * playlists of bundled tracks. They drive the manager by calling its intent handler directly, then
 * read back the status it keeps for the app. Each test owns one Host and closes it at the end.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Prefix of the intent extra names. "FILENAME" and "MAX_AGE_MILLISECS" are appended to it,
	 * giving for example EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.drasaria.lagu.korea.PlaylistManager.extra.";

	/**
	 * Builds a playlist of size ASSET tracks with files song0.wav, song1.wav and so on, and titles
	 * "Song 0", "Song 1" and so on.
	 */
	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();

		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("song" + i + ".wav", "Song " + i, "", AudioItem.TrackType.ASSET));
		}

		return new Playlist("Audio485443/playlist_0", items);
	}

	/**
	 * Calls onHandleIntent on the current thread instead of starting the service, so the status is
	 * already stored when it returns and getStatus reads the result of this load. maxAge is a long
	 * in milliseconds.
	 */
	private static PlaylistStatus load(Host host, String filename, long maxAge) {
		Intent load = new Intent("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);

		host.service(Audio485443_PlaylistManager.class).onHandleIntent(load);

		return Audio485443_PlaylistManager.getStatus(host.app);
	}

	@Test
	public void loadTellsFreshStaleMissingBrokenAndCancelledFilesApart() throws Exception {
		try (Host host = new Host()) {
			Playlist saved = playlist(2);

			// The current index is set before saving, so the loaded playlist must match the whole
			// saved state under contentEquals, not only its tracks.
			saved.setCurrentIndex(1);
			new Playlist.PlaylistFile(saved).save(host.app, "list.json");

			// A max age of 0 right after saving gives FRESH, so 0 does not mark every file as
			// stale.
			assertEquals(PlaylistStatus.FRESH, load(host, "list.json", 0));
			assertTrue(saved.contentEquals(Audio485443_PlaylistManager.getCurrentPlaylist()));

			// After 20 ms the file is older than the 10 ms allowed, so the same file now loads as
			// STALE.
			Thread.sleep(20);
			assertEquals(PlaylistStatus.STALE, load(host, "list.json", 10));
			assertEquals(PlaylistStatus.NOT_FOUND, load(host, "missing.json", 0));

			// Mode 0 is Context.MODE_PRIVATE. The file holds text that is not valid JSON, so
			// loading it must give ERROR_LOADING and not NOT_FOUND.
			try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
				out.write("{ not json".getBytes("UTF-8"));
			}

			assertEquals(PlaylistStatus.ERROR_LOADING, load(host, "broken.json", 0));

			// The cancel goes through onStartCommand and not onHandleIntent. The load that
			// follows, of a file that loaded fine before, still reports CANCELLED_LOADING.
			host.service(Audio485443_PlaylistManager.class).onStartCommand(new Intent(
					"com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.CANCEL"), 0, 1);
			assertEquals(PlaylistStatus.CANCELLED_LOADING, load(host, "list.json", 0));
		}
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelled() throws Exception {
		try (Host host = new Host()) {
			Audio485448_PlaylistManager manager = host.service(Audio485448_PlaylistManager.class);

			new Playlist.PlaylistFile(playlist(2)).save(host.app, "list.json");
			manager.onHandleIntent(new Intent(Audio485448_PlaylistManager.ACTION_LOAD)
					.putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
			// The cancel comes after the load has finished. The expand queued after it is the call
			// the cancel lands on, so it reports CANCELLED_EXPANDING.
			manager.onStartCommand(new Intent(Audio485448_PlaylistManager.ACTION_CANCEL), 0, 1);
			manager.onHandleIntent(new Intent(Audio485448_PlaylistManager.ACTION_EXPAND));

			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio485448_PlaylistManager.getStatus(host.app));
		}
	}

	@Test
	public void aCancelledExpansionBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");

		// Cancelling before expand is called makes build return null, and the expander still
		// reports itself cancelled afterwards.
		expander.cancel();

		assertEquals(null, expander.expand(new String[]{ "a.wav" }, new String[]{ "A" }, new String[]{ "" },
				new String[]{ "asset" }).build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// The expected indices trace one sequence on 3 tracks. In the default mode, a manual next
		// gives 0; at the last track a track end gives -1 but a manual next wraps to 0; previous
		// at 0 stays at 0. ALL_TRACKS wraps both ways (previous 2, then next 0). ONE_TRACK repeats
		// 0 on a track end, but a manual next still moves on to 1.
		Playlist list = playlist(3);

		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		list.setCurrentIndex(2);
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.previous());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(2, list.previous());
		assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		Playlist list = playlist(5);
		// The set grows to 5 only if the five calls return five different indices.
		Set<Integer> played = new HashSet<Integer>();

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();

		for (int i = 0; i < 5; i++) {
			played.add(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		}

		assertEquals(5, played.size());
		assertFalse(played.contains(-1));
		// With every track played once, a sixth track end gives -1 and playback stops.
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
	}
}
