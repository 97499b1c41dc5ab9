package com.drasaria.lagu.korea;

/** Receives a track's tags on the main thread; info is null when none could be read. */
interface DialogCallback {
	/**
	 * A null info means the track has no readable tags.
	 */
	void onMetadataLoaded(TrackInfo info);
}
