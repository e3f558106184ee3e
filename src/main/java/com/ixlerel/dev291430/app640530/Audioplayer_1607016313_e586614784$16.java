/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: a result is passed with that item to
 * the root's access$3300, and some errors are stored in the root's errorMessage.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016313_e586614784$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1607016313_e586614784 this$0;
    final AudioItem val$a;

    Audioplayer_1607016313_e586614784$16(Audioplayer_1607016313_e586614784 root, AudioItem audioItem) {
        this.this$0 = root;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(StreamStats result) {
        Audioplayer_1607016313_e586614784.access$3300(this.this$0, this.val$a, result);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only codes -1 and -3 store the message; for example, code 404 returns without changing
        // errorMessage.
        if (responseCode != -1) {
            if (responseCode != -3) {
                return;
            }
        }
        this.this$0.errorMessage = error;
    }
}
