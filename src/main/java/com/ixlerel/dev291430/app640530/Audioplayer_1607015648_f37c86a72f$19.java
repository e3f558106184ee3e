/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015648_f37c86a72f$19
    implements Runnable
{

    final Audioplayer_1607015648_f37c86a72f player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1607015648_f37c86a72f$19(Audioplayer_1607015648_f37c86a72f audioplayer)
    {
        player = audioplayer;
    }
}
