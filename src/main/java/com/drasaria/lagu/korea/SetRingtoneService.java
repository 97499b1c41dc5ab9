package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies it to the shared folder of that kind of sound through the MediaStore and makes it the
 * default. Reports RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.drasaria.lagu.korea.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Nothing is broadcast for a null intent.
		if (request == null) {
			return;
		}

		AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the ringtone.
		int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			Uri uri = store(item, folder, type);

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}

		// A receiver's filter must list the default category, or it will not match this broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Puts a copy of the track (bundled, downloaded, or fetched from its URL) in the shared folder
	 * of the sound's kind and in the MediaStore, and returns its MediaStore uri. From Android 10 on
	 * the MediaStore places the file; before, the app writes it and names its path.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Any type other than alarm or notification goes to the ringtones folder.
		String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The last path segment, e.g. "a/b/song.mp3" gives "song.mp3"; a uri without '/' is used
		// whole.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		File file = new File(Environment.getExternalStoragePublicDirectory(kind), name);
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Falls back to audio/mpeg when the name's extension gives no type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The MediaStore places the file under this folder; the bytes are written after the
			// insert.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
		} else {
			// The file is written before the insert, so DATA names a file that already exists.
			file.getParentFile().mkdirs();
			copy(open(item, folder), new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		// Thrown as IOException so the caller reports it as ERROR.
		if (uri == null) {
			throw new IOException("The media store took no " + name);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Written only now, because the output stream needs the new row's uri.
			copy(open(item, folder), getContentResolver().openOutputStream(uri));
		}

		return uri;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		AudioCacheMap cache = AudioCacheMap.current();

		if (item.isAsset()) {
			// With a folder, e.g. "songs" and uri "a.mp3", the asset "songs/a.mp3" is opened.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (cache != null && cache.getItem(item.uri).complete) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}

		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed, even when the copy fails.
		try (InputStream source = in; OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int count;

			while ((count = source.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
		}
	}
}
