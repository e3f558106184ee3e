/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607016213_f20c97d2b1$19 implements Runnable {
   final Audioplayer_1607016213_f20c97d2b1 outer;

   Audioplayer_1607016213_f20c97d2b1$19(Audioplayer_1607016213_f20c97d2b1 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
