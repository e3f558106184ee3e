/*
 * Handles track info arriving for an item. It closes dialog 3 and fills the player's trackInfo
 * fields from the item and the received info. It then sets showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015170_90ad9fc095$17
  implements TrackInfoCallback
{
  final Audioplayer_1607015170_90ad9fc095 audioplayer;
  final AudioItem item;

  Audioplayer_1607015170_90ad9fc095$17(Audioplayer_1607015170_90ad9fc095 audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    audioplayer.removeDialog(3);
    Audioplayer_1607015170_90ad9fc095.access$5300(audioplayer);
    audioplayer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier track.
    if (trackInfo != null)
    {
      audioplayer.trackInfoArtist = trackInfo.artist;
      audioplayer.trackInfoAlbum = trackInfo.album;
      audioplayer.trackInfoYear = trackInfo.year;
    }
    else
    {
      audioplayer.trackInfoArtist = "";
      audioplayer.trackInfoAlbum = "";
      audioplayer.trackInfoYear = "";
    }
    // Always cleared, whether or not info arrived.
    audioplayer.trackInfoShoutcast = "";
    audioplayer.trackInfoDescription = item.description;
    Audioplayer_1607015170_90ad9fc095.access$5100(audioplayer);
    audioplayer.showingTrackInfo = true;
    Audioplayer_1607015170_90ad9fc095.access$5500(audioplayer);
    audioplayer.showDialog(2);
  }
}
