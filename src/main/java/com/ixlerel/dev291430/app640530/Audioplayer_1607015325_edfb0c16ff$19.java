/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string resource as a long
 * toast.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015325_edfb0c16ff$19 implements Runnable {
	final Audioplayer_1607015325_edfb0c16ff owner;


	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1607015325_edfb0c16ff$19(Audioplayer_1607015325_edfb0c16ff audioplayer_1607015325_edfb0c16ff) {
		this.owner = audioplayer_1607015325_edfb0c16ff;
	}
}
