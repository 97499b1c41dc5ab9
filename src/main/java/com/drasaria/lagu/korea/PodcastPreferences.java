/*
 * Player settings always answer STREAM, whatever the context passed in.
 */
package com.drasaria.lagu.korea;

import android.content.Context;

/** Player settings. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerKind getPlayerKind(Context context) {
		return PlayerKind.STREAM;
	}
}
