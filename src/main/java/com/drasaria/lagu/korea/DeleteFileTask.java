package com.drasaria.lagu.korea;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted.
		File file = new File(paths[0]);

		// A file that was already gone counts as deleted, so deleting twice still reports true.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
