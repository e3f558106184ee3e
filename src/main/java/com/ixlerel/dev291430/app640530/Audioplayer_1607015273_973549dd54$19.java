/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015273_973549dd54$19 implements Runnable {
    final Audioplayer_1607015273_973549dd54 this$0;

    Audioplayer_1607015273_973549dd54$19(Audioplayer_1607015273_973549dd54 audioplayer_1607015273_973549dd54) {
        this$0 = audioplayer_1607015273_973549dd54;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
