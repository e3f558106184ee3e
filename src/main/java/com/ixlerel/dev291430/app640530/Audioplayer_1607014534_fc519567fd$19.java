/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixlerel.dev291430.app640530;

import android.widget.Toast;

final class Audioplayer_1607014534_fc519567fd$19 implements Runnable {
   final Audioplayer_1607014534_fc519567fd activity;

   Audioplayer_1607014534_fc519567fd$19(Audioplayer_1607014534_fc519567fd activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
