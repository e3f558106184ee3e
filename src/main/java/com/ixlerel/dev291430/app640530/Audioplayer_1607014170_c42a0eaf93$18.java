/*
 * Performs the same dialog change as the track-info listener for one AudioItem, but with no track
 * info. Dialog 3 is removed, only the title and link are taken from the item, the other text
 * fields are cleared, and dialog 2 is shown.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014170_c42a0eaf93$18 implements Runnable
{
  final Audioplayer_1607014170_c42a0eaf93 owner;
  final AudioItem item;

  Audioplayer_1607014170_c42a0eaf93$18(Audioplayer_1607014170_c42a0eaf93 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    Audioplayer_1607014170_c42a0eaf93.access$5300(this.owner);

    // Unlike in the listener, access$5500 runs here before the fields are set.
    Audioplayer_1607014170_c42a0eaf93.access$5500(this.owner);

    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackSong = "";
    this.owner.trackDetails = "";
    this.owner.trackLink = this.item.link;
    Audioplayer_1607014170_c42a0eaf93.access$5100(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
