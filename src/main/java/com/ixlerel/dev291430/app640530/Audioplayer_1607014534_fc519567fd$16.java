/*
 * Handles the stream-stats result for one AudioItem: stats go with the item to the activity's
 * access$3300, while for error codes -3 and -1 the response text is kept in lastBadHtml, and any
 * other error is dropped.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014534_fc519567fd$16 implements StreamInfoTask.ResultListener {
   final Audioplayer_1607014534_fc519567fd activity;
   final AudioItem item;

   Audioplayer_1607014534_fc519567fd$16(Audioplayer_1607014534_fc519567fd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatsLoaded(StreamStats stats) {
      Audioplayer_1607014534_fc519567fd.access$3300(this.activity, this.item, stats);
   }

   @Override
   public final void onError(String response, int code) {
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = response;
      }

   }
}
