/*
 * Downloads run on the service's single worker thread, while cancels are handled on the main
 * thread as they arrive and kept in a static map of cancel times by uri. Each queued request is
 * checked against that map before it starts and again before each write, by comparing its
 * TIMESTAMP with the cancel time. Bytes go first to a ".part" file beside the target, which is
 * renamed to the target only after the whole body has been read. State reports are sent through
 * LocalBroadcastManager, and each one carries a copy of the request's extras.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras. A CANCEL request
 * stops the downloads of its uri that were asked for before it.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.drasaria.lagu.korea.extra.";
	private static final String BROADCAST = "com.drasaria.lagu.korea.FileDownloader.broadcast.";
	/**
	 * With 8 KiB reads, a PROGRESS report goes out about once every eight full buffers.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;
	/** Cancel times by uri. */
	private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must not wait behind the download it stops, so it is taken here.
		if (intent != null && "com.drasaria.lagu.korea.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A later cancel for the same uri replaces the earlier one. A cancel with no TIMESTAMP
			// uses the current time, so it covers every request stamped up to now.
			cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP",
					System.currentTimeMillis()));
			// The cancel's start id never reaches the worker queue, so it is released here.
			stopSelf(startId);

			return START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));

		// Example: a cancel at 1000 stops requests stamped 1000 or earlier, but one stamped 1001
		// still runs. A request with no TIMESTAMP counts as 0, so any recorded cancel for its uri
		// stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}

		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Because partial data lives only under the ".part" name, the target exists only once a
		// download is complete, which the existence check below relies on.
		File part = new File(target.getPath() + ".part");

		if (isCancelled(request)) {
			send(report(request, "CANCELLED"));
			return;
		}

		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(report(request, "DOWNLOADED"));
			return;
		}

		send(report(request, "DOWNLOADING"));

		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			try {
				// Reading the content type sends the request.
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

				// Only the media type before any ";" is compared, and the match is case-sensitive.
				// Example: "text/html; charset=UTF-8" is refused when the list holds "text/html".
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
					throw new IOException(fromUri + " is " + type + ", not a track");
				}

				// This is -1 when the server gives no length, and TOTAL_BYTES is then reported as
				// -1.
				long total = connection.getContentLength();
				long done = 0;
				long reported = 0;

				target.getParentFile().mkdirs();

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int count;

					while ((count = in.read(buffer)) != -1) {
						if (isCancelled(request)) {
							// The stream is closed before the delete, so the partial file is no
							// longer held open.
							out.close();
							part.delete();
							send(report(request, "CANCELLED"));
							return;
						}

						out.write(buffer, 0, count);
						done += count;

						if (done - reported >= PROGRESS_STEP) {
							reported = done;
							send(report(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
									.putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
			} finally {
				connection.disconnect();
			}

			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}

			send(report(request, "DOWNLOADED"));
		} catch (IOException e) {
			// A failed download leaves no partial file behind, so the next attempt starts from
			// zero.
			part.delete();
			send(report(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
	}

	/** A report of the request's progress, with the request's extras. */
	private static Intent report(Intent request, String what) {
		// The action is BROADCAST plus the state name, for example
		// "...FileDownloader.broadcast.PROGRESS".
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras());
	}

	private void send(Intent report) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
