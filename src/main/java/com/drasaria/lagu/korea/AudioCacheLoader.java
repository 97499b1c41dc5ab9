/*
 * Handles each load request on the IntentService worker thread: it reads the named cache index
 * from the app's files, registers it for lookup, and broadcasts locally an action built from a
 * prefix and the result word.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME, registers it with AudioCacheService.registerMap and reports
 * LOADED, FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.drasaria.lagu.korea.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}

		String filename = request.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
		String result;

		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// Copying the request's extras back, FILENAME among them, lets a receiver match this
		// answer to its request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras()));
	}
}
