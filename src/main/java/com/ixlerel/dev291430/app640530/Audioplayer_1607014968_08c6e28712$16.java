/*
 * Receives the result of a stream-stats fetch for one item: a result is passed with that item to
 * the player's access$3300, and an error keeps its message in lastBadHtml only for codes -3 and
 * -1.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014968_08c6e28712$16 implements StreamStatsFetcher.Listener {
    final Audioplayer_1607014968_08c6e28712 this$0;
    final AudioItem val$item;

    Audioplayer_1607014968_08c6e28712$16(Audioplayer_1607014968_08c6e28712 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        Audioplayer_1607014968_08c6e28712.access$3300(this.this$0, this.val$item, streamstats);
    }

    @Override
    public final void onError(String message, int err) {
        if (err == -3 || err == -1)
            this.this$0.lastBadHtml = message;
    }
}
