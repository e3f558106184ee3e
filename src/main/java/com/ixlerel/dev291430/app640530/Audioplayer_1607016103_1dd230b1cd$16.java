/*
 * Handles a stream-stats lookup for one item: stats are passed with the item to the activity's
 * showTrackInfo. On a bad response with error code -3 or -1, the response text is kept in the
 * activity's lastBadHtml; any other code is ignored.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016103_1dd230b1cd$16 implements StreamStatsLoader.ResultListener {
    final Audioplayer_1607016103_1dd230b1cd activity;
    final AudioItem item;

    Audioplayer_1607016103_1dd230b1cd$16(Audioplayer_1607016103_1dd230b1cd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(StreamStats stats) {
        Audioplayer_1607016103_1dd230b1cd.showTrackInfo(this.activity, this.item, stats);
    }

    @Override
    public final void onBadResponse(String response, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = response;

    }
}
