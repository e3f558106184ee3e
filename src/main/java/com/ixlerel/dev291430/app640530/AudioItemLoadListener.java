/*
 * Passes the stream statistics fetched for one audio item on to the audioplayer's showTrackInfo.
 */
package com.ixlerel.dev291430.app640530;

final class AudioItemLoadListener implements StreamInfoTask.ResultListener {
        final Audioplayer_1607014724_c2e4fbe588 audioplayer;
        final AudioItem item;

        AudioItemLoadListener(Audioplayer_1607014724_c2e4fbe588 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(StreamStats streamStats) {
            this.audioplayer.showTrackInfo(this.item, streamStats);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
            // dropped without action.
            if (errorCode == -3 || errorCode == -1) {
                this.audioplayer.lastBadHtml = html;
            }
        }
    }
