/*
 * Runnable that resets the owner's track info to only the item's title and description, then shows
 * dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class ResetTrackInfoTask implements Runnable
{
  final Audioplayer_1607014320_6390f4ab32 owner;

  final AudioItem item;

  ResetTrackInfoTask(Audioplayer_1607014320_6390f4ab32 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = this.item.title;
    // The other fields are emptied so nothing from an earlier track stays on screen.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
