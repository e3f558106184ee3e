/*
 * Dismisses dialog 3 and shows a long toast (duration 1) saying the track info could not be
 * fetched.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class PlayerActivity$19 implements Runnable {
    final PlayerActivity player;

    PlayerActivity$19(PlayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
