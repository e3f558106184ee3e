/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track-info field unchanged.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607014968_08c6e28712$19 implements Runnable {
    final Audioplayer_1607014968_08c6e28712 this$0;

    Audioplayer_1607014968_08c6e28712$19(Audioplayer_1607014968_08c6e28712 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
