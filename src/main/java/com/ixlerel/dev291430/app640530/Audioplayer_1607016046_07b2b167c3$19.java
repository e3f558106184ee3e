/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; the literal 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607016046_07b2b167c3$19 implements Runnable {
    final Audioplayer_1607016046_07b2b167c3 player;

    Audioplayer_1607016046_07b2b167c3$19(Audioplayer_1607016046_07b2b167c3 this$0) {
        this.player = this$0;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
