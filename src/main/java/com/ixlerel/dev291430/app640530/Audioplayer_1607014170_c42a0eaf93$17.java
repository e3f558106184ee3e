/*
 * Fills the owner's track fields when track info arrives for one AudioItem, then marks them ready
 * and shows dialog 2. Dialog 3 is removed first. Title and link always come from the item, while
 * artist, album and song come from trackInfo, or are empty when it is null.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014170_c42a0eaf93$17 implements TrackInfoListener
{
  final Audioplayer_1607014170_c42a0eaf93 owner;
  final AudioItem item;

  Audioplayer_1607014170_c42a0eaf93$17(Audioplayer_1607014170_c42a0eaf93 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1607014170_c42a0eaf93.access$5300(this.owner);

    this.owner.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackSong = trackInfo.song;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackSong = "";
    }
    // Details are always cleared, so none from an earlier track remain.
    this.owner.trackDetails = "";
    this.owner.trackLink = this.item.link;
    Audioplayer_1607014170_c42a0eaf93.access$5100(this.owner);
    // The ready flag is set only after every field has been written.
    this.owner.trackInfoReady = true;

    Audioplayer_1607014170_c42a0eaf93.access$5500(this.owner);

    this.owner.showDialog(2);
  }
}
