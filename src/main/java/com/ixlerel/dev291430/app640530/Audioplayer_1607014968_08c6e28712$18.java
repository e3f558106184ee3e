/*
 * Fills the player's track-info fields from the item alone, with artist, album, year and shoutcast
 * empty, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014968_08c6e28712$18 implements Runnable {
    final Audioplayer_1607014968_08c6e28712 this$0;
    final AudioItem val$item;

    Audioplayer_1607014968_08c6e28712$18(Audioplayer_1607014968_08c6e28712 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1607014968_08c6e28712.access$5300(this.this$0);
        // Unlike the TrackInfoListener variant, access$5500 runs here before any field is set and
        // before trackInfoRequested becomes true.
        Audioplayer_1607014968_08c6e28712.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1607014968_08c6e28712.access$5100(this.this$0);
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
    }
}
