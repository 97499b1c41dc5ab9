package com.drasaria.lagu.korea;

/** What a playlist manager last did with its playlist; stored by name. */
enum PlaylistStatus {
	/**
	 * Renaming a constant changes its name(), and so any value already stored under the old name.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
