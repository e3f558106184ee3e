/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607014658_b43c7efd22$19 implements java.lang.Runnable
{
    final Audioplayer_1607014658_b43c7efd22 outer;

    Audioplayer_1607014658_b43c7efd22$19(Audioplayer_1607014658_b43c7efd22 activity)
    {
        super();
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
