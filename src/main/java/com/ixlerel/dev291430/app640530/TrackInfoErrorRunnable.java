/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text, using the audioplayer as the toast's Context.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1607014724_c2e4fbe588 audioplayer;

        TrackInfoErrorRunnable(Audioplayer_1607014724_c2e4fbe588 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(3);
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
