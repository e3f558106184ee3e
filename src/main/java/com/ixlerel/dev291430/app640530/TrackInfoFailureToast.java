/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
  final Audioplayer_1607014421_5f2b59a0ca audioplayer;

  TrackInfoFailureToast(
      final Audioplayer_1607014421_5f2b59a0ca audioplayer) {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run() {
      audioplayer.removeDialog(3);
      Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
  }
  
}
