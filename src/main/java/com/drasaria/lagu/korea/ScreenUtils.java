package com.drasaria.lagu.korea;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme colours and screen sizes for the screens. */
final class ScreenUtils {
	private ScreenUtils() {
	}

	static int resolveColor(Context context, int attr) {
		// Returns 0 when the theme does not set the attribute.
		TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
		int color = a.getColor(0, 0);

		// The TypedArray must not be read after recycle.
		a.recycle();

		return color;
	}

	/** The resource id that a theme attribute points at, or 0 if the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();

		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context obtainTheme(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	static int getForegroundColor(Context theme) {
		return resolveColor(theme, android.R.attr.textColorPrimary);
	}

	/** The accent at the theme's disabled alpha, for controls that are switched off. */
	static int getMutedColor(Context theme, int accent) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
		// 0.5 is used when the theme does not set disabledAlpha.
		float alpha = a.getFloat(0, 0.5f);

		a.recycle();

		// Keeps the accent's RGB and replaces its alpha: 0.5 gives round(127.5) = 128, so
		// 0xFF3366CC becomes 0x803366CC.
		return (accent & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}

	static boolean useAdaptiveColumns(Context context) {
		// Ignores the context and always returns true.
		return true;
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
