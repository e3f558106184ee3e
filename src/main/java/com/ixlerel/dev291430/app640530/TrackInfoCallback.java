/*
 * Stream-stats listener for one item: a result opens the owner's track-info dialog for that item,
 * and some errors store the returned HTML on the owner.
 */
package com.ixlerel.dev291430.app640530;

final class TrackInfoCallback implements StreamInfoTask.ResultListener
{
  final Audioplayer_1607014320_6390f4ab32 owner;

  final AudioItem item;

  TrackInfoCallback(Audioplayer_1607014320_6390f4ab32 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(StreamStats stats)
  {
    owner.showTrackInfoDialog(this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 store the HTML; other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      owner.lastBadHtml = html;
  }
}
