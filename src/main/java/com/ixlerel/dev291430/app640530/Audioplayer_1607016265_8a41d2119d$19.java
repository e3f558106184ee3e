/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as the context.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607016265_8a41d2119d$19 implements Runnable {
    final Audioplayer_1607016265_8a41d2119d owner;

    Audioplayer_1607016265_8a41d2119d$19(Audioplayer_1607016265_8a41d2119d owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
