/*
 * Used when no track info is available: it removes dialog 3, takes the path and title from the
 * item, clears artist, album, year and genre, and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016313_e586614784$18 implements Runnable {
    final Audioplayer_1607016313_e586614784 this$0;
    final AudioItem val$a;

    Audioplayer_1607016313_e586614784$18(Audioplayer_1607016313_e586614784 root, AudioItem audioItem) {
        this.this$0 = root;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1607016313_e586614784.access$5300(this.this$0);
        // Unlike the track-info listener, access$5500 runs here before the fields are set and
        // before infoLoaded becomes true.
        Audioplayer_1607016313_e586614784.access$5500(this.this$0);
        this.this$0.currentPath = this.val$a.path;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.year = "";
        this.this$0.genre = "";
        this.this$0.title = this.val$a.title;
        Audioplayer_1607016313_e586614784.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
