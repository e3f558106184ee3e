/*
 * Callback for a track-info lookup on one audio item: it removes dialog 3 and calls access$5300.
 * It then copies the item's title and location, and the artist, album and genre from the result,
 * into the outer activity's info fields, and clears infoComment. Finally it calls access$5100 and
 * access$5500, marks infoDialogShown and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016213_f20c97d2b1$17 implements TrackInfoListener {
   final Audioplayer_1607016213_f20c97d2b1 outer;
   final AudioItem item;

   Audioplayer_1607016213_f20c97d2b1$17(Audioplayer_1607016213_f20c97d2b1 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1607016213_f20c97d2b1.access$5300(this.outer);
      Audioplayer_1607016213_f20c97d2b1 activity = this.outer;
      String value = this.item.title;
      activity.infoTitle = value;
      // With a null result the dialog still opens, showing blank artist, album and genre.
      if(info != null) {
         activity = this.outer;
         value = info.artist;
         activity.infoArtist = value;
         activity = this.outer;
         value = info.album;
         activity.infoAlbum = value;
         activity = this.outer;
         value = info.genre;
         activity.infoGenre = value;
      } else {
         Audioplayer_1607016213_f20c97d2b1 target = this.outer;
         target.infoArtist = "";
         target.infoAlbum = "";
         target.infoGenre = "";
      }

      activity = this.outer;
      activity.infoComment = "";
      activity = this.outer;
      value = this.item.location;
      activity.infoLocation = value;
      Audioplayer_1607016213_f20c97d2b1.access$5100(this.outer);
      this.outer.infoDialogShown = true;
      Audioplayer_1607016213_f20c97d2b1.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
