/*
 * Reports a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1607015860_c00704781a activity;

	TrackInfoErrorRunnable(final Audioplayer_1607015860_c00704781a activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
