/*
 * Callback that routes a StreamInfoTask outcome for one AudioItem back to its
 * Audioplayer_1607015273_973549dd54 instance: stream stats go to access$3300 together with the
 * item.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015273_973549dd54$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1607015273_973549dd54 this$0;
    final AudioItem val$item;

    Audioplayer_1607015273_973549dd54$16(Audioplayer_1607015273_973549dd54 audioplayer_1607015273_973549dd54, AudioItem audioitem) {
        this$0 = audioplayer_1607015273_973549dd54;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamStats streamstats) {
        Audioplayer_1607015273_973549dd54.access$3300(this$0, val$item, streamstats);
    }

    @Override
    public final void onStreamError(String s, int i) {
        // Only error codes -3 and -1 store their message; any other code leaves errorMessage
        // unchanged.
        if (i == -3 || i == -1) {
            this$0.errorMessage = s;
        }
    }
}
