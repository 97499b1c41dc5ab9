package com.drasaria.lagu.korea;

/** The tags of a track. */
class TrackInfo {
	/**
	 * Unset fields stay null; TrackInfoCallback copies them as they are.
	 */
	String artist;
	String album;
	String year;
}
