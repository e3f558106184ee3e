package com.ixlerel.dev291430.app640530;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. The screens call it where a banner would be placed
 * or refreshed; the ad container stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would put or refresh a banner in the container (which may be null); shows nothing. */
	public static void attachBanner(Activity activity, LinearLayout container) {
	}

	/** Would reload the banners after the app returns; does nothing. */
	public static void refresh() {
	}
}
