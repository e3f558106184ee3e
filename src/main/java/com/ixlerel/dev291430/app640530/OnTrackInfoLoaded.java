/*
 * Callback that fills the audioplayer's track-info fields once track info arrives. It takes the
 * title and description from the audio item and artist, album and year from the result, using
 * blanks when the result is null. It then refreshes the views, stops the loading state, removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class OnTrackInfoLoaded implements TrackInfoListener {
  final Audioplayer_1607014421_5f2b59a0ca audioplayer;

  final AudioItem audioItem;

  OnTrackInfoLoaded(
      final Audioplayer_1607014421_5f2b59a0ca audioplayer, final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
      audioplayer.removeDialog(3);
      Audioplayer_1607014421_5f2b59a0ca.resetTrackInfoDialog(audioplayer);
      audioplayer.trackInfoTitle = audioItem.title;
      // With a null result the fields are set to blanks, so values from an earlier track don't
      // carry over.
      if (trackInfo != null) {
          audioplayer.trackInfoArtist = trackInfo.artist;
          audioplayer.trackInfoAlbum = trackInfo.album;
          audioplayer.trackInfoYear = trackInfo.year;
      } else {
          audioplayer.trackInfoArtist = "";
          audioplayer.trackInfoAlbum = "";
          audioplayer.trackInfoYear = "";
      }
      audioplayer.trackInfoShoutcast = "";
      audioplayer.trackInfoDescription = audioItem.description;
      Audioplayer_1607014421_5f2b59a0ca.updateTrackInfoViews(audioplayer);
      // The flag is set before loading stops and the dialog opens.
      audioplayer.showingTrackInfo = true;
      Audioplayer_1607014421_5f2b59a0ca.stopTrackInfoLoading(audioplayer);
      audioplayer.showDialog(2);
  }
}
