package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and grid settings from the app's themes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that the theme attribute points to, or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The colour value of the theme attribute, or 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			return context.getResources().getColor(value.resourceId);
		}
		return value.data;
	}

	/** A theme made of the given style, for reading its attributes. */
	public static Resources.Theme themeFor(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's colorPrimary, or 0. */
	public static int primaryColor(Resources.Theme theme) {
		return color(theme, R.attr.colorPrimary, 0);
	}

	/** The theme's colorAccent, used for icons, else the fallback. */
	public static int secondaryColor(Resources.Theme theme, int fallback) {
		return color(theme, R.attr.colorAccent, fallback);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	/** Whether grids raise their span count to approach the desired grid width. */
	public static boolean shouldAdjustSpanCount(Context context) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(R.attr.adjustGridSpanCount, value, true) && value.data != 0;
	}

	/** The grid width in pixels that the theme's column count was designed for. */
	public static int getDesiredGridWidth(Context context) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(R.attr.desiredGridWidth, value, true)) {
			return 0;
		}
		return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
	}
}
