/*
 * Stream-info listener bound to one audio item that forwards its statistics to the owner and
 * records the reported MIME type for certain errors.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016265_8a41d2119d$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1607016265_8a41d2119d owner;
    final AudioItem item;

    Audioplayer_1607016265_8a41d2119d$16(Audioplayer_1607016265_8a41d2119d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamStats stats) {
        owner.handleStreamStats(item, stats);
    }

    @Override
    public final void onError(String mime, int errno) {
        // Only error codes -3 and -1 store the MIME type; any other code leaves errorMime
        // unchanged.
        if (errno == -3 || errno == -1) {
            owner.errorMime = mime;
        }
    }
}
