/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607016313_e586614784$19 implements Runnable {
    final Audioplayer_1607016313_e586614784 this$0;

    Audioplayer_1607016313_e586614784$19(Audioplayer_1607016313_e586614784 root) {
        this.this$0 = root;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
