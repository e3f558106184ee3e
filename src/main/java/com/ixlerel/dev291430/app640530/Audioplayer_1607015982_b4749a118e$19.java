/*
 * Removes dialog 3 on the player and shows a toast with the unable_to_get_track_info string
 * resource.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015982_b4749a118e$19 implements Runnable {
    final Audioplayer_1607015982_b4749a118e audioplayer;

    Audioplayer_1607015982_b4749a118e$19(Audioplayer_1607015982_b4749a118e audioplayer_1607015982_b4749a118e) {
        this.audioplayer = audioplayer_1607015982_b4749a118e;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
