/*
 * Media-info callback bound to one activity and one AudioItem: a result is passed with the item to
 * the activity's handler, and some errors store their message on the activity.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014819_b49132eeeb$16 implements MediaInfoRequest.Callback {
    final Audioplayer_1607014819_b49132eeeb activity;
    final AudioItem item;

    Audioplayer_1607014819_b49132eeeb$16(Audioplayer_1607014819_b49132eeeb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaInfo mediaInfo) {
        Audioplayer_1607014819_b49132eeeb.access$3300(activity, item, mediaInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
        // unchanged and does nothing.
        if (code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }
    }
}
