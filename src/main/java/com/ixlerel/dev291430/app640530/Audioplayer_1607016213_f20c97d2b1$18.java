/*
 * Runnable that opens dialog 2 without track tags: after removing dialog 3 and calling access$5300
 * and access$5500, it sets the outer activity's title and location from the item and blanks
 * artist, album, genre and comment. It then calls access$5100 and marks infoDialogShown.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016213_f20c97d2b1$18 implements Runnable {
   final Audioplayer_1607016213_f20c97d2b1 outer;
   final AudioItem item;

   Audioplayer_1607016213_f20c97d2b1$18(Audioplayer_1607016213_f20c97d2b1 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1607016213_f20c97d2b1.access$5300(this.outer);
      // Here access$5500 runs before the fields are filled, whereas the track-info callback calls
      // it after access$5100.
      Audioplayer_1607016213_f20c97d2b1.access$5500(this.outer);
      Audioplayer_1607016213_f20c97d2b1 activity = this.outer;
      String value = this.item.title;
      activity.infoTitle = value;
      activity = this.outer;
      activity.infoArtist = "";
      activity = this.outer;
      activity.infoAlbum = "";
      activity = this.outer;
      activity.infoGenre = "";
      activity = this.outer;
      activity.infoComment = "";
      activity = this.outer;
      value = this.item.location;
      activity.infoLocation = value;
      Audioplayer_1607016213_f20c97d2b1.access$5100(this.outer);
      this.outer.infoDialogShown = true;
      this.outer.showDialog(2);
   }
}
