/*
 * Opens the details dialog for one AudioItem without track metadata: it closes dialog 3, takes
 * path and uri from the item, blanks artist, album, genre and composer, sets showDetails and shows
 * dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015273_973549dd54$18 implements Runnable {
    final Audioplayer_1607015273_973549dd54 this$0;
    final AudioItem val$item;

    Audioplayer_1607015273_973549dd54$18(Audioplayer_1607015273_973549dd54 audioplayer_1607015273_973549dd54, AudioItem audioitem) {
        this$0 = audioplayer_1607015273_973549dd54;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1607015273_973549dd54.access$5300(this$0);
        // access$5500 runs here before the fields are set, whereas the TrackInfoListener version
        // calls it after showDetails is set.
        Audioplayer_1607015273_973549dd54.access$5500(this$0);
        this$0.itemPath = val$item.path;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.composer = "";
        this$0.itemUri = val$item.uri;
        Audioplayer_1607015273_973549dd54.access$5100(this$0);
        this$0.showDetails = true;
        this$0.showDialog(2);
    }
}
