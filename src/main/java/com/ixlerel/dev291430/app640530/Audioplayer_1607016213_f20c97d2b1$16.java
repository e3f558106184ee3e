/*
 * Listener that forwards a stream-info result for one audio item to the outer activity through
 * access$3300, and stores the status message when status is -3 or -1.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016213_f20c97d2b1$16 implements StreamInfoTask.ResultListener {
   final Audioplayer_1607016213_f20c97d2b1 outer;
   final AudioItem item;

   Audioplayer_1607016213_f20c97d2b1$16(Audioplayer_1607016213_f20c97d2b1 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(StreamStats stats) {
      Audioplayer_1607016213_f20c97d2b1.access$3300(this.outer, this.item, stats);
   }

   @Override
   public final void onStatus(String message, int status) {
      // Any other status code leaves streamStatusMessage unchanged.
      if(status == -3 || status == -1) {
         this.outer.streamStatusMessage = message;
      }

   }
}
