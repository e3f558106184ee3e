/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the outer
 * object as its context.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1607016156_c73e85588c$19 implements Runnable {

    Audioplayer_1607016156_c73e85588c$19(final Audioplayer_1607016156_c73e85588c parent) {
        outer = parent;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1607016156_c73e85588c outer;
}
