/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * activity as its context.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

/**
 * Shown when the track info could not be fetched
 *
 */
final class Audioplayer_1607015493_83cd8fd885$19 implements Runnable {
    final /* synthetic */ Audioplayer_1607015493_83cd8fd885 this$0;

    Audioplayer_1607015493_83cd8fd885$19(final Audioplayer_1607015493_83cd8fd885 _this) {
        this.this$0 = _this;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
