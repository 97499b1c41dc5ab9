/*
 * Tests how a stream status page becomes a LoadResult, and what LiveStreamInfoTask reports when a
 * lookup fails. lookUp runs the task against the local server and records each error code and the
 * result in the order they arrive.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusPageTest {
	@Test
	public void aStatusPageGivesItsFigures() {
		// The figures are comma-separated in this order: current listeners, status, peak, max,
		// unique and bitrate. The rest is the song title, so "Artist - Song, Live" keeps its own
		// comma.
		LoadResult result = LoadResult.parse("<html><body>5,0,9,50,4,64,Artist - Song, Live</body></html>");

		assertEquals(5, result.currentListeners);
		assertEquals(0, result.status);
		assertEquals(9, result.peakListeners);
		assertEquals(50, result.maxListeners);
		assertEquals(4, result.uniqueListeners);
		assertEquals(64, result.bitrate);
		assertEquals("Artist - Song, Live", result.getSongTitle());
		// Text with no body gives null, and so do fields that are not numbers.
		assertNull(LoadResult.parse("<html>Not here</html>"));
		assertNull(LoadResult.parse("a,b,c,d,e,f,g"));
	}

	/** Looks up a stream's status and returns the error codes heard, with the result last. */
	private static List<Object> lookUp(Host host, String url) throws Exception {
		List<Object> heard = new ArrayList<Object>();

		new LiveStreamInfoTask(new LiveStreamInfoTask.AudioLoadListener() {
			@Override
			public void onLoaded(LoadResult result) {
				heard.add(result);
			}

			@Override
			public void onError(String failedUrl, int code) {
				heard.add(code);
			}
		}).execute(url);
		// Waits until the last entry is a LoadResult. Error codes arrive before it, so they are
		// all collected by then.
		host.await(() -> heard.size() > 0 && heard.get(heard.size() - 1) instanceof LoadResult);

		return heard;
	}

	@Test
	public void failuresHaveTheirCodesAndAnEmptyResult() throws Exception {
		try (Host host = new Host()) {
			List<Object> missing = lookUp(host, "http://localhost:8642/nowhere");
			// This address answers with the playlist and not a status page, so the code is
			// NOT_A_STATUS_PAGE.
			List<Object> notAPage = lookUp(host, "http://localhost:8642/playlist.m3u?page=");
			// Nothing listens on port 1, so the code is UNREACHABLE.
			List<Object> unreachable = lookUp(host, "http://localhost:1");

			assertEquals(LiveStreamInfoTask.NO_STATUS_PAGE, missing.get(0));
			// After the error code, the result is the shared LoadResult.empty() instance itself.
			assertSame(LoadResult.empty(), missing.get(1));
			assertEquals(LiveStreamInfoTask.UNREACHABLE, unreachable.get(0));
			assertEquals(LiveStreamInfoTask.NOT_A_STATUS_PAGE, notAPage.get(0));
		}
	}
}
