/*
 * Passes stream-stats results for one audio item back to the player: a result leads to
 * prepareTrackInfo for that item, and an error only keeps its text.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015493_83cd8fd885$16 implements StreamStatsTask.ResultListener {
    final /* synthetic */ Audioplayer_1607015493_83cd8fd885 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1607015493_83cd8fd885$16(final Audioplayer_1607015493_83cd8fd885 _this, final AudioItem audioItem) {
        this.this$0 = _this;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(final StreamStats streamStats) {
        Audioplayer_1607015493_83cd8fd885.prepareTrackInfo(this.this$0, this.val$item, streamStats);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; every other code is
        // ignored.
        if ((n == -3 || n == -1)) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
