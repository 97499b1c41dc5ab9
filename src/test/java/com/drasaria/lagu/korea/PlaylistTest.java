/*
 * Checks what the track screens list: the row counts and row titles of three screens, and how the
 * Audio522400 screen expands its playlist entry from the local server, saves the result and lists
 * the saved tracks on a later open even when the server has lost the list. It also checks that
 * expanding fails with no server. The helpers read the RecyclerView adapter and the text1 view of
 * a row.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static int rows(Activity screen) {
		// Counts the adapter items of R.id.recycler, including rows not laid out on screen.
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private static String rowTitle(Activity screen, int position) {
		return ((TextView)Host.row(screen, position).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void eachScreenListsItsTracks() throws Exception {
		try (Host host = new Host()) {
			Activity songs = host.open(Audio485443.class).get();
			Activity ballads = host.open(Audio485448.class).get();
			Activity radio = host.open(Audio572889.class).get();

			assertEquals(4, rows(songs));
			assertEquals("Seoul Radio", rowTitle(songs, 3));
			assertEquals(3, rows(ballads));
			assertEquals("Blue Night", rowTitle(ballads, 0));
			assertEquals(3, rows(radio));
			assertEquals("Evening Call", rowTitle(radio, 1));
		}
	}

	@Test
	public void expandablePlaylistIsExpandedSavedAndLoadedOnTheNextOpen() throws Exception {
		File saved;

		try (Host host = new Host()) {
			// Opening the screen runs the expansion, so the rows below are the expanded tracks.
			Activity screen = host.open(Audio522400.class).get();

			// The playlist entry is replaced by the two tracks its list names.
			assertEquals(3, rows(screen));
			assertEquals("Remote Two", rowTitle(screen, 1));
			saved = host.app.getFileStreamPath("Audio522400_playlist.json");
			assertTrue(saved.exists());
			// The status here is read with readStatus, not getStatus, and must be SAVED.
			assertEquals(PlaylistStatus.SAVED, Audio522400_PlaylistManager.readStatus(host.app));
		}

		// With the list gone from the server, the next open still lists the saved tracks.
		try (Host host = new Host()) {
			// The server now answers /playlist.m3u as missing, so the three rows can only come
			// from the file saved in the first Host.
			host.missing.add("/playlist.m3u");

			Activity screen = host.open(Audio522400.class).get();

			assertEquals(3, rows(screen));
			assertEquals("Downloadable", rowTitle(screen, 2));
		}
	}

	@Test
	public void expandingWithoutTheServerFails() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");

		// No Host is open here, so nothing answers on port 8642 and build returns null. The four
		// arrays are parallel entries: location, title, "d" and type.
		assertNull(expander.expand(new String[]{ "http://localhost:8642/playlist.m3u" }, new String[]{ "t" },
				new String[]{ "d" }, new String[]{ "playlist" }).build());
	}
}
