/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015444_f1ee216188$19 implements Runnable {
    final Audioplayer_1607015444_f1ee216188 this$0;

    Audioplayer_1607015444_f1ee216188$19(Audioplayer_1607015444_f1ee216188 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
