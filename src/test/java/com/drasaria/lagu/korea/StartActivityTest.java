/*
 * Checks that StartActivity lists four screens with "Playlist" at position 2, that choosing it
 * starts Audio522400 titled "Playlist", and that Up on that screen starts StartActivity again.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void listsTheFourScreensOpensTheChosenOneAndUpReturns() throws Exception {
		try (Host host = new Host()) {
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			// The list is the first child of the content view.
			ListView list = (ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);

			assertEquals(4, list.getAdapter().getCount());
			assertEquals("Playlist", list.getAdapter().getItem(2));

			list.performItemClick(null, 2, 2);

			Intent started = shadowOf(start).getNextStartedActivity();
			// The screen is built from the intent that StartActivity sent, so it starts the way
			// the list click asked.
			Audio522400 screen = Robolectric.buildActivity(Audio522400.class, started).setup().get();

			// Queued work runs before the title is checked.
			host.run();
			assertEquals("Playlist", screen.getSupportActionBar().getTitle());

			screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

			assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity()
					.getComponent().getClassName());
		}
	}
}
