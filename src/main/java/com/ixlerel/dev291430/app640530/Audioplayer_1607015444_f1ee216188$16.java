/*
 * Listens to a StreamStatsReader on behalf of one AudioItem. A status callback with code -3 or -1
 * stores its message in the outer object's streamErrorMessage, and a stats result is passed with
 * the item to access$3300.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015444_f1ee216188$16 implements StreamStatsReader.ResultListener {
    final Audioplayer_1607015444_f1ee216188 this$0;

    Audioplayer_1607015444_f1ee216188$16(Audioplayer_1607015444_f1ee216188 audioplayer_1607015444_f1ee216188,
            AudioItem audioItem) {
        this.this$0 = audioplayer_1607015444_f1ee216188;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void onStatus(String s, int i) {
        // Any other status code is ignored and leaves streamErrorMessage unchanged.
        if (i == -3 || i == -1) {
            this$0.streamErrorMessage = s;
        }
    }

    @Override
    public final void onStats(StreamStats streamstats) {
        Audioplayer_1607015444_f1ee216188.access$3300(this$0, audioItem, streamstats);
    }
}
