/*
 * Track-info listener for one item: it fills the owner's fields from the result, or blanks them
 * when the result is null, then shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class TrackInfoLoadedListener implements TrackInfoListener
{
  final Audioplayer_1607014320_6390f4ab32 owner;

  final AudioItem item;

  TrackInfoLoadedListener(Audioplayer_1607014320_6390f4ab32 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();
    // Title and description always come from the item, not from the result.
    owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    // Here the dialog is prepared after the views are refreshed, the reverse of the order in
    // ResetTrackInfoTask.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
