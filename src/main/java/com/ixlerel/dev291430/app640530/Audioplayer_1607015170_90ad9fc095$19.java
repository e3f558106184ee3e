/*
 * Failure path for fetching track info: closes dialog 3 and shows a toast saying the track info
 * could not be obtained.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607015170_90ad9fc095$19
  implements Runnable
{
  final Audioplayer_1607015170_90ad9fc095 audioplayer;

  Audioplayer_1607015170_90ad9fc095$19(Audioplayer_1607015170_90ad9fc095 audioplayer) {
    this.audioplayer = audioplayer;
  }
  
  @Override
  public final void run()
  {
    audioplayer.removeDialog(3);
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
