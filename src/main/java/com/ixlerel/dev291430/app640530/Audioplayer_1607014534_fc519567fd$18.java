/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blanked. The steps match the listener in $17 for a null result, except that
 * access$5500 runs before the fields are set rather than after showingTrackInfo.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014534_fc519567fd$18 implements Runnable {
   final Audioplayer_1607014534_fc519567fd activity;
   final AudioItem item;

   Audioplayer_1607014534_fc519567fd$18(Audioplayer_1607014534_fc519567fd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1607014534_fc519567fd.access$5300(this.activity);
      Audioplayer_1607014534_fc519567fd.access$5500(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1607014534_fc519567fd.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
