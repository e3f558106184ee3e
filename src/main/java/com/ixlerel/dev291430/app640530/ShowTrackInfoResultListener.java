/*
 * Adapts StreamStatsLoader results for the audioplayer. A result is passed with the audio item to
 * showTrackInfoDialog. An error shows nothing; it only records the returned HTML for certain error
 * codes.
 */
package com.ixlerel.dev291430.app640530;

final class ShowTrackInfoResultListener implements StreamStatsLoader.ResultListener {
  final Audioplayer_1607014421_5f2b59a0ca audioplayer;

  final AudioItem audioItem;

  ShowTrackInfoResultListener(
      final Audioplayer_1607014421_5f2b59a0ca audioplayer, final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(final StreamStats result) {
    Audioplayer_1607014421_5f2b59a0ca.showTrackInfoDialog(audioplayer,
        audioItem, result);
  }

  @Override
  public final void onError(final String bad_html,
      final int error_code) {
    // Only codes -3 and -1 store the HTML. Any other code leaves lastBadHtml as it was.
    if (error_code == -3 || error_code == -1) {
      audioplayer.lastBadHtml = bad_html;
    }
  }
  
}
