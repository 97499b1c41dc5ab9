/*
 * Checks playback on each screen with Host's player, which takes every track as a 1000 ms sound.
 * Tests tap rows, press buttons, move the seek bar, pass time on the main looper with Host.pass,
 * and then read the screen's text views and the AudioService state. The click helper runs Host
 * after each press so that the service intents it starts are handled before the asserts.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/**
	 * Host.run hands the intents started by the press to AudioService, so its state is settled
	 * when asserted.
	 */
	private static void click(Host host, Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void tappingATrackPlaysItOnEachScreen() throws Exception {
		try (Host host = new Host()) {
			for (Class<? extends Activity> type : Host.SCREENS) {
				Activity screen = host.open(type).get();
				String title = ((TextView)Host.row(screen, 0).findViewById(android.R.id.text1)).getText().toString();

				Host.row(screen, 0).performClick();
				host.run();

				assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
				assertEquals(title, text(screen, R.id.track_title));
				// A 1000 ms track is 1 second and 0 hours, so TimeFormatter gives "0:01".
				assertEquals("0:01", text(screen, R.id.time_total));
			}
		}
	}

	@Test
	public void theButtonsAndTheSeekBarDoWhatTheySay() throws Exception {
		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();
			AudioService service = host.service(AudioService.class);

			Host.row(screen, 0).performClick();
			host.run();

			click(host, screen, R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// Advances the main looper 600 ms while paused, before checking the blinking time
			// view.
			host.pass(600);
			// While paused the time blinks.
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

			click(host, screen, R.id.play);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

			// Next then previous must return from "Doraji" to "Arirang".
			click(host, screen, R.id.next);
			assertEquals("Doraji", text(screen, R.id.track_title));
			click(host, screen, R.id.prev);
			assertEquals("Arirang", text(screen, R.id.track_title));

			SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);

			// Calls the listener directly with fromUser true, as a drag would; 500 ms is 0 whole
			// seconds, so the time reads "0:00".
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
			host.run();
			assertEquals(500, service.getCurrentPosition());
			assertEquals("0:00", text(screen, R.id.time_current));

			screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			host.run();
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		}
	}

	@Test
	public void theTimeStopsBlinkingWhenTheScreenIsLeft() throws Exception {
		try (Host host = new Host()) {
			for (Class<? extends Activity> type : Host.SCREENS) {
				ActivityController<? extends Activity> controller = host.open(type);
				Activity screen = controller.get();

				Host.row(screen, 0).performClick();
				host.run();
				click(host, screen, R.id.pause);
				// After the screen is paused and stopped, two 500 ms steps must both find the time
				// visible, so the blinking has ended with the view shown.
				controller.pause().stop();

				for (int tick = 0; tick < 2; tick++) {
					host.pass(500);
					assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
				}
			}
		}
	}

	@Test
	public void repeatAndShuffleDecideWhatFollowsAndAreKept() throws Exception {
		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();
			AudioService service = host.service(AudioService.class);

			// The first tap sets ONE_TRACK; after passing 1100 ms, past the 1000 ms track, the
			// index stays 1.
			click(host, screen, R.id.indicator_repeat);
			Host.row(screen, 1).performClick();
			host.run();
			host.pass(Host.TRACK_MILLIS + 100);
			assertEquals("ONE_TRACK repeats the track", 1, service.getPlaylist().getCurrentIndex());

			// The second tap sets ALL_TRACKS; row 3 ending must wrap the index to 0.
			click(host, screen, R.id.indicator_repeat);
			Host.row(screen, 3).performClick();
			host.run();
			host.pass(Host.TRACK_MILLIS + 100);
			assertEquals("ALL_TRACKS starts over", 0, service.getPlaylist().getCurrentIndex());

			// A third repeat tap turns repeat off; both modes are stored in the
			// "com.drasaria.lagu.korea.AudioActivity" preferences as their names.
			click(host, screen, R.id.indicator_repeat);
			click(host, screen, R.id.indicator_shuffle);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
			assertEquals("SHUFFLE", screen.getSharedPreferences("com.drasaria.lagu.korea.AudioActivity",
					Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
			assertEquals("OFF", screen.getSharedPreferences("com.drasaria.lagu.korea.AudioActivity",
					Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void aScreenOpenedAgainShowsThePlaybackStillRunning() throws Exception {
		try (Host host = new Host()) {
			Audio572889 first = host.open(Audio572889.class).get();

			Host.row(first, 1).performClick();
			host.run();
			first.finish();

			Audio572889 again = host.open(Audio572889.class).get();

			assertEquals("Evening Call", text(again, R.id.track_title));
			assertEquals("\u25B6 Evening Call", ((TextView)Host.row(again, 1).findViewById(android.R.id.text1)).getText()
					.toString());
		}
	}

	@Test
	public void aTrackThatCannotPlayIsReported() throws Exception {
		try (Host host = new Host()) {
			// The player throws IOException("gone") for this source, so the screen shows "title:
			// message" and the service ends Stopped.
			ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/downloadable.wav"),
					new IOException("gone"));

			Audio485443 screen = host.open(Audio485443.class).get();

			Host.row(screen, 2).performClick();
			host.run();

			assertEquals("Spring Day: gone", text(screen, R.id.track_title));
			assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
		}
	}
}
