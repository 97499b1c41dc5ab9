/*
 * Gets the app's label resource id and its text; an id of 0 or less yields the package name
 * instead.
 */
package com.drasaria.lagu.korea;

import android.content.Context;

/** The app's label. */
final class AppInfo {
	private AppInfo() {
	}

	static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelId) {
		return labelId > 0 ? context.getString(labelId) : context.getPackageName();
	}
}
