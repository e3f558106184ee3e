/*
 * Runnable that shows the track-info dialog with only the item's title and description, and blanks
 * for artist, album, year and shoutcast. Unlike OnTrackInfoLoaded, it stops the loading state
 * before filling the fields.
 */
package com.ixlerel.dev291430.app640530;

final class ShowEmptyTrackInfo implements Runnable {
  final Audioplayer_1607014421_5f2b59a0ca audioplayer;

  final AudioItem audioItem;

  ShowEmptyTrackInfo(
      final Audioplayer_1607014421_5f2b59a0ca audioplayer, final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
      audioplayer.removeDialog(3);
      Audioplayer_1607014421_5f2b59a0ca.resetTrackInfoDialog(audioplayer);
      Audioplayer_1607014421_5f2b59a0ca.stopTrackInfoLoading(audioplayer);
      audioplayer.trackInfoTitle = audioItem.title;
      audioplayer.trackInfoArtist = "";
      audioplayer.trackInfoAlbum = "";
      audioplayer.trackInfoYear = "";
      audioplayer.trackInfoShoutcast = "";
      audioplayer.trackInfoDescription = audioItem.description;
      Audioplayer_1607014421_5f2b59a0ca.updateTrackInfoViews(audioplayer);
      audioplayer.showingTrackInfo = true;
      audioplayer.showDialog(2);
  }
  
}
