/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as the Context.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015379_8a8b3d44a7$19 implements Runnable {

	final Audioplayer_1607015379_8a8b3d44a7 outer;
	
	Audioplayer_1607015379_8a8b3d44a7$19 (Audioplayer_1607015379_8a8b3d44a7 outer) {
    	this.outer = outer;
	}

    @Override
    public final void run () {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    };
}
