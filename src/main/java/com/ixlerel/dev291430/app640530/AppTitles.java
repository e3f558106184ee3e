package com.ixlerel.dev291430.app640530;

import android.content.Context;

/**
 * The app's display title, as used in share texts.
 */
public final class AppTitles {

	private AppTitles() {
	}

	/** The resource id of the app's title: the application label. */
	public static int getAccentTheme(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The title that {@link #getAccentTheme} named, or the application label. */
	public static String getTitle(Context context, int titleRes) {
		if (titleRes > 0) {
			return context.getString(titleRes);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
