/*
 * Tests the track info dialog: the titles and tags of bundled and remote tracks on each screen,
 * the status figures of a live stream, a stream without a status page that is asked about only
 * once, and cancelling the progress dialog, which stops the lookup. info chooses the info menu
 * entry and waits for the dialog, and shown reads one of its fields.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The context menu group of the track info entry.
	 */
	private static final int TRACK_INFO = 6;

	private static String shown(Dialog dialog, int id) {
		View view = dialog.findViewById(id);

		// A field that is not VISIBLE reads as null, so null in the asserts means the field is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	/** Asks for a row's track info and returns the info dialog once it shows. */
	private static Dialog info(Host host, Activity screen, int row) throws Exception {
		host.choose(screen, TRACK_INFO, row);
		// Waits for a dialog that has the title field, so a dialog without it, such as the
		// progress dialog, is not taken for the info dialog.
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void bundledAndRemoteTracksShowTheirTags() throws Exception {
		try (Host host = new Host()) {
			// Tags the host holds for the bundled track (found by its place in the APK) and the remote one.
			long offset = host.app.getAssets().openFd("song_one.wav").getStartOffset();

			// A file descriptor is mapped to "asset@" plus its start offset, so the metadata is
			// keyed by the bundled track's place in the APK.
			DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Folk Singers");
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8642/downloadable.wav"),
					MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

			for (Class<? extends Activity> type : Host.SCREENS) {
				Activity screen = host.open(type).get();
				Dialog dialog = info(host, screen, 0);
				String title = ((TextView)Host.row(screen, 0).findViewById(android.R.id.text1)).getText().toString();

				assertEquals(title, shown(dialog, R.id.title_text));
				assertTrue(shown(dialog, R.id.description_text).length() > 0);
				// Row 0 of Audio485448 shows no artist, while every other screen shows "Folk
				// Singers" for its row 0.
				assertEquals(type.getSimpleName(), type == Audio485448.class ? null : "Folk Singers",
						shown(dialog, R.id.artist_text));
				dialog.dismiss();
			}

			// Row 2 is the remote track, whose only tag is the year, so the artist field is
			// hidden.
			Dialog remote = info(host, host.open(Audio485443.class).get(), 2);

			assertEquals("Spring Day", shown(remote, R.id.title_text));
			assertEquals("2017", shown(remote, R.id.year_text));
			assertNull(shown(remote, R.id.artist_text));
		}
	}

	@Test
	public void aLiveStreamShowsItsStatus() throws Exception {
		try (Host host = new Host()) {
			Dialog dialog = info(host, host.open(Audio572889.class).get(), 2);

			// The station name and the song are joined by a blank line.
			assertEquals("Korea FM\n\nSeoul Nights", shown(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 30\nMax listeners: 100\n"
					+ "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void aStreamWithoutAStatusPageIsShownPlainAndNotAskedAgain() throws Exception {
		try (Host host = new Host()) {
			// The server answers the status page as missing, so only the title is shown.
			host.missing.add("/live/7.html");

			Audio485443 screen = host.open(Audio485443.class).get();
			Dialog dialog = info(host, screen, 3);

			assertEquals("Seoul Radio", shown(dialog, R.id.title_text));
			assertNull(shown(dialog, R.id.shoutcast_text));
			dialog.dismiss();

			info(host, screen, 3);
			// Asking twice hits the status page once, so the missing page is remembered.
			assertEquals(1, (int)host.hits.get("/live/7.html"));
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		try (Host host = new Host()) {
			Audio485448 screen = host.open(Audio485448.class).get();

			// The server holds this request, so the lookup is still running when the dialog is
			// cancelled.
			host.held.add("/live/7.html");
			screen.onContextItemSelected(Host.entry(TRACK_INFO, 2));

			// The task is kept here because the screen clears infoTask once it is cancelled.
			MetadataTask task = screen.infoTask;

			ShadowDialog.getLatestDialog().cancel();
			host.run();

			assertTrue(task.isCancelled());
			assertNull(screen.infoTask);
		}
	}
}
