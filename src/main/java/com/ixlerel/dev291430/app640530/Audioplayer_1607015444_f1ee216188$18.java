/*
 * Runnable that fills the same info fields as the track-info listener when no track info is used.
 * Title and location come from the item and the other fields are blanked. Here access$5500 runs
 * before the fields are set and before trackInfoReady, whereas the listener calls it last.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015444_f1ee216188$18 implements Runnable {
    final Audioplayer_1607015444_f1ee216188 this$0;

    Audioplayer_1607015444_f1ee216188$18(Audioplayer_1607015444_f1ee216188 audio,
            AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1607015444_f1ee216188.access$5300(this$0);
        Audioplayer_1607015444_f1ee216188.access$5500(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoAlbum = "";
        this$0.infoArtist = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = audioItem.location;
        Audioplayer_1607015444_f1ee216188.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
