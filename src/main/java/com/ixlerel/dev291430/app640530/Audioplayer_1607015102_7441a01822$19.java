/*
 * Removes dialog 3 and tells the user through a toast that the track info could not be fetched.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015102_7441a01822$19 implements Runnable
{
    final Audioplayer_1607015102_7441a01822 outer;
    
    Audioplayer_1607015102_7441a01822$19(final Audioplayer_1607015102_7441a01822 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
