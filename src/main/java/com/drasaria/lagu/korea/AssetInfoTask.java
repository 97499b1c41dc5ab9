/*
 * Reads a bundled track's tags off the main thread from the byte range its asset descriptor
 * covers, and passes the resulting TrackInfo to the callback.
 */
package com.drasaria.lagu.korea;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled track. */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final DialogCallback callback;

	AssetInfoTask(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		try {
			return readTags(retriever -> retriever.setDataSource(fds[0].getFileDescriptor(),
					fds[0].getStartOffset(), fds[0].getLength()));
		} finally {
			// Closed whether or not reading succeeds, so the task owns the descriptor it is given.
			try {
				fds[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}
