/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015921_0ebfe44335$19 implements Runnable {
	final Audioplayer_1607015921_0ebfe44335 player;

    Audioplayer_1607015921_0ebfe44335$19(Audioplayer_1607015921_0ebfe44335 audioplayer) {
        super();
        player = audioplayer;
    }

    @Override
	public final void run() {
        player.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
