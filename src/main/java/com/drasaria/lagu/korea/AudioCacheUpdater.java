/*
 * Handles only the SET_DOWNLOADED action, one request at a time on the worker thread and in the
 * foreground. It uses the index registered for the file name if there is one, otherwise reads it
 * from disk or starts an empty one, records the download, writes the index and broadcasts the
 * result.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache index AUDIO_CACHE_FILENAME
 * that is not the current one, writes that index, and reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.drasaria.lagu.korea.extra.";
	private static final String BROADCAST = "com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || !"com.drasaria.lagu.korea.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
				request.getAction())) {
			return;
		}

		String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";

		try {
			AudioCacheMap map = AudioCacheService.findMap(filename);

			// With no registered map the file on disk is used, and a missing file starts a fresh
			// index of default capacity rather than failing.
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}

			// The path is set before the status, so a status listener on a registered map sees the
			// file name already recorded; setFilePath keeps only the name.
			map.setFilePath(key, request.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras()));
	}
}
