/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607014170_c42a0eaf93$19 implements Runnable
{
  final Audioplayer_1607014170_c42a0eaf93 owner;

  Audioplayer_1607014170_c42a0eaf93$19(Audioplayer_1607014170_c42a0eaf93 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    // The 1 passed to makeText is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
