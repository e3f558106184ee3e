/*
 * Shows the track info dialog for an item when no metadata is available. After closing dialog 3,
 * only title and description come from the item, and every other field is blanked. It then shows
 * dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015170_90ad9fc095$18
  implements Runnable
{
  final Audioplayer_1607015170_90ad9fc095 audioplayer;
  final AudioItem item;

  Audioplayer_1607015170_90ad9fc095$18(Audioplayer_1607015170_90ad9fc095 audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audioplayer.removeDialog(3);
    Audioplayer_1607015170_90ad9fc095.access$5300(audioplayer);
    // Here access$5500 runs before the fields are filled, whereas $17 calls it after setting
    // showingTrackInfo.
    Audioplayer_1607015170_90ad9fc095.access$5500(audioplayer);
    audioplayer.trackInfoTitle = item.title;
    audioplayer.trackInfoArtist = "";
    audioplayer.trackInfoAlbum = "";
    audioplayer.trackInfoYear = "";
    audioplayer.trackInfoShoutcast = "";
    audioplayer.trackInfoDescription = item.description;
    Audioplayer_1607015170_90ad9fc095.access$5100(audioplayer);
    audioplayer.showingTrackInfo = true;
    audioplayer.showDialog(2);
  }
}
