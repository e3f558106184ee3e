/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607014819_b49132eeeb$19 implements Runnable {
    final Audioplayer_1607014819_b49132eeeb activity;

    Audioplayer_1607014819_b49132eeeb$19(Audioplayer_1607014819_b49132eeeb activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
