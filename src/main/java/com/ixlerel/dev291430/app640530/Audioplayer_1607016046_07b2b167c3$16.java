/*
 * Callback bound to one player and one AudioItem: loaded AudioData is passed with the item to the
 * player's access$3300, while errors with code -3 or -1 store the message in lastBadHtml and other
 * codes are ignored.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016046_07b2b167c3$16 implements StreamInfoTask.AudioLoadCallback {
    final Audioplayer_1607016046_07b2b167c3 player;
    final AudioItem val$item;

    Audioplayer_1607016046_07b2b167c3$16(Audioplayer_1607016046_07b2b167c3 this$0, AudioItem audioItem) {
        this.player = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioData audioData) {
        Audioplayer_1607016046_07b2b167c3.access$3300(this.player, this.val$item, audioData);
    }

    @Override
    public final void onAudioLoadError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.player.lastBadHtml = message;
        }
    }
}
