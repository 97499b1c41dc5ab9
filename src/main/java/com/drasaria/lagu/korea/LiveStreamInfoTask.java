package com.drasaria.lagu.korea;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "<stream url>/7.html". On failure the listener hears
 * onError with the stream URL and a code, then onLoaded with LoadResult.empty().
 */
class LiveStreamInfoTask extends MetadataTask<String, LoadResult> {
	/** The stream has no status page. */
	static final int NO_STATUS_PAGE = -1;
	/** The status page could not be reached; it may work later. */
	static final int UNREACHABLE = -2;
	/** The page is not a status page. */
	static final int NOT_A_STATUS_PAGE = -3;

	interface AudioLoadListener {
		void onLoaded(LoadResult result);

		void onError(String url, int code);
	}

	private final AudioLoadListener listener;
	private String url;
	private int errorCode;

	LiveStreamInfoTask(AudioLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		url = urls[0];

		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url.replaceAll("/+$", "")
					+ "/7.html").openConnection();

			// Status pages answer browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;

				// AsyncTask calls onCancelled instead of onPostExecute after cancel, so a
				// cancelled lookup reaches neither listener method.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}

				LoadResult result = LoadResult.parse(page.toString("UTF-8"));

				// 0 means the page was read and parsed.
				errorCode = result != null ? 0 : NOT_A_STATUS_PAGE;

				return result;
			} finally {
				connection.disconnect();
			}
		} catch (FileNotFoundException e) {
			errorCode = NO_STATUS_PAGE;
		} catch (IOException e) {
			errorCode = UNREACHABLE;
		}

		return null;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		// onError always comes before onLoaded, and onLoaded is never given null.
		if (result == null) {
			listener.onError(url, errorCode);
			result = LoadResult.empty();
		}

		listener.onLoaded(result);
	}
}
