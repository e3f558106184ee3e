/*
 * Receives the result of loading one item's audio. Loaded data is handed back to the player
 * together with the item through access$3300. On failure the returned html is stored in the
 * player's lastBadHtml only for error codes -3 and -1, and any other code leaves it unchanged.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015170_90ad9fc095$16
  implements AudioLoader.AudioLoadCallback
{
  final Audioplayer_1607015170_90ad9fc095 audioplayer;
  final AudioItem item;

  Audioplayer_1607015170_90ad9fc095$16(Audioplayer_1607015170_90ad9fc095 audioplayer, AudioItem item) {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void onAudioDataLoaded(AudioData audioData)
  {
    Audioplayer_1607015170_90ad9fc095.access$3300(audioplayer, item, audioData);
  }
  
  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      audioplayer.lastBadHtml = html;
    }
  }
}
