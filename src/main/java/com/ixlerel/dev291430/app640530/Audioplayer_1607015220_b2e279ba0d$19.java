/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015220_b2e279ba0d$19
implements Runnable
{
	final /*synthetic*/ Audioplayer_1607015220_b2e279ba0d	this$0;

	Audioplayer_1607015220_b2e279ba0d$19(final Audioplayer_1607015220_b2e279ba0d player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
