/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
  final Audioplayer_1607014320_6390f4ab32 owner;

  ShowTrackInfoErrorTask(Audioplayer_1607014320_6390f4ab32 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
