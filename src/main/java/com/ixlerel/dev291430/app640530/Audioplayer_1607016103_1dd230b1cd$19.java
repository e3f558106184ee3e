/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607016103_1dd230b1cd$19 implements Runnable {
    final Audioplayer_1607016103_1dd230b1cd activity;

    Audioplayer_1607016103_1dd230b1cd$19(Audioplayer_1607016103_1dd230b1cd activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
