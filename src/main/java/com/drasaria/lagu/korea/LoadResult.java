package com.drasaria.lagu.korea;

/** A live stream's status, as its status page gives it. */
class LoadResult {
	/**
	 * One shared instance, so callers can test result == LoadResult.empty().
	 */
	private static final LoadResult EMPTY = new LoadResult();

	/** Non-zero when the stream is online. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	/** The result of a failed lookup; compared by identity. */
	static LoadResult empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page body: "current,status,peak,max,unique,bitrate,song title" inside the
	 * page's markup. Returns null when the body is not such a page.
	 */
	static LoadResult parse(String page) {
		// Tags are stripped first. The limit of 7 keeps commas in the title:
		// "5,1,9,100,7,128,Artist, Song" gives the title "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

		if (fields.length < 7) {
			return null;
		}

		try {
			// Any field that is not an integer makes the page not a status page.
			LoadResult result = new LoadResult();

			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6].trim();

			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getSongTitle() {
		return songTitle;
	}
}
