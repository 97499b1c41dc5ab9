package com.drasaria.lagu.korea;

import android.os.Environment;

/** When cached files can be read and downloads may run: the cache lives on external storage. */
final class ConnectivityPrefs {
	private ConnectivityPrefs() {
	}

	static boolean isStorageAvailable() {
		// Only a mounted, writable volume counts; read-only media is not available.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isDownloadAllowed() {
		// Downloads need the same storage that cached files are read from.
		return isStorageAvailable();
	}
}
