package com.drasaria.lagu.korea;

/** How the screens play their tracks. */
enum PlayerKind {
	/**
	 * STREAM is the only kind, so every screen plays the same way.
	 */
	STREAM
}
