/*
 * Callback for one audio item's stream info request. A result is passed with the item to the
 * activity. Only error codes -3 and -1 keep their message in streamError, and any other error is
 * dropped.
 */
package com.ixlerel.dev291430.app640530;

final class AudioplayerActivity$16 implements StreamInfoTask.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity context, AudioItem audioItem) {
        activity = context;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamStats streamStats) {
        AudioplayerActivity.access$3300(activity, audioItem, streamStats);
    }

    @Override
    public final void onError(String str, int code) {
        if (code == -3 || code == -1) {
            activity.streamError = str;
        }
    }
}
