package com.ixlerel.dev291430.app640530;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** How tracks are played; the app has one player type. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
