/*
 * Fills the activity's track-info fields for one AudioItem once track info arrives, after removing
 * dialog 3, then shows dialog 2. Title and description always come from the item; artist, album
 * and year come from the TrackInfo, and the shoutcast field is always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014534_fc519567fd$17 implements TrackInfoListener {
   final Audioplayer_1607014534_fc519567fd activity;
   final AudioItem item;

   Audioplayer_1607014534_fc519567fd$17(Audioplayer_1607014534_fc519567fd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1607014534_fc519567fd.access$5300(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with empty strings in place of artist, album and year.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1607014534_fc519567fd.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1607014534_fc519567fd.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
