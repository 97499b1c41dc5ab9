package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies it to the shared folder of that kind of sound, adds it to the MediaStore and makes it
 * the default. Reports RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.drasaria.lagu.korea.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}

		AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
					file.getAbsolutePath()), values);

			if (uri == null) {
				throw new IOException("The media store took no " + file);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track (bundled, downloaded, or fetched from its URL) to the sound's folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
				? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		File target = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
		AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
		InputStream in;

		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (cache != null && cache.getItem(item.uri).complete) {
			in = new FileInputStream(cache.getFilePath(item.uri));
		} else {
			in = new URL(item.uri).openStream();
		}

		directory.mkdirs();

		try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int count;

			while ((count = source.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}

		return target;
	}
}
