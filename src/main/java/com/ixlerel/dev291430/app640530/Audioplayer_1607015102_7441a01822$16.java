/*
 * Receives stream results for one captured track: stats go with the track to the outer object's
 * access$3300, and for error codes -3 and -1 the error string is kept in the outer's lastBadHtml.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015102_7441a01822$16 implements StreamInfoTask.ResultListener
{
    final Audioplayer_1607015102_7441a01822 outer;
    final AudioItem val$track;
    
    Audioplayer_1607015102_7441a01822$16(final Audioplayer_1607015102_7441a01822 outer, final AudioItem val$track) {
        this.outer = outer;
        this.val$track = val$track;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onStatsReceived(final StreamStats streamStats) {
        Audioplayer_1607015102_7441a01822.access$3300(this.outer, this.val$track, streamStats);
    }
}
