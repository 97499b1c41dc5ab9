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

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void listsTheFourScreensAndOpensTheChosenOne() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = (ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Playlist", list.getAdapter().getItem(2));

		list.performItemClick(null, 2, 2);

		Intent started = shadowOf(start).getNextStartedActivity();

		assertEquals("com.drasaria.lagu.korea.Audio522400", started.getComponent().getClassName());
	}
}
