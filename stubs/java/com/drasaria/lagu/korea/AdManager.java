/*
 * Stand-in for the ad service, which this project cannot have: it loads no ad and leaves the
 * ad container empty.
 */
package com.drasaria.lagu.korea;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
	}

	static void refresh() {
	}
}
