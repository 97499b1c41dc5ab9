/*
 * Runs as a foreground service while it writes, posting a notification built by
 * savingNotification. For each request it looks up the index registered under the file name; when
 * none is registered nothing is written and the result is ERROR. The result is broadcast locally
 * as the prefix plus the result word.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService registered under FILENAME, in the foreground,
 * and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.drasaria.lagu.korea.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification of the services that write the cache index. */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Id offset by 1 so it does not replace the download notification; AudioCacheUpdater uses
		// offset 2.
		startForeground(R.id.audio_download_notification + 1, savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}

		String filename = request.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		// ERROR is the default, covering both an unregistered name and a failed write.
		String result = "ERROR";

		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only FILENAME is sent back, unlike the loader and updater, which return all the
		// request's extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename));
	}
}
