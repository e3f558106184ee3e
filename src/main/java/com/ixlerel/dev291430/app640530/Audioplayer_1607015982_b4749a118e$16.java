/*
 * Callback bound to one player and one audio item. A successful load passes the player, item and
 * data to access$3300. A load error with code -3 or -1 keeps the returned HTML in the player's
 * lastBadHtml, and other codes are ignored.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015982_b4749a118e$16 implements AudioLoader.AudioLoadCallback {
    final Audioplayer_1607015982_b4749a118e audioplayer;
    final AudioItem item;

    Audioplayer_1607015982_b4749a118e$16(Audioplayer_1607015982_b4749a118e audioplayer_1607015982_b4749a118e, AudioItem audioItem) {
        this.audioplayer = audioplayer_1607015982_b4749a118e;
        this.item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioData audioData) {
        Audioplayer_1607015982_b4749a118e.access$3300(audioplayer, item, audioData);
    }

    @Override
    public final void onLoadError(String htmlContent, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.lastBadHtml = htmlContent;
        }
    }
}
