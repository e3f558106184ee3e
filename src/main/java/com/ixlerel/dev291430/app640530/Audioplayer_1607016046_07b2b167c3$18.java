/*
 * Shows dialog 2 for one AudioItem without fetched metadata: removes dialog 3, takes title and
 * description from the item, clears artist, album, year and shoutcast, then sets showingTrackInfo.
 * Unlike the TrackInfoCallback version, access$5500 runs before the fields are filled.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016046_07b2b167c3$18 implements Runnable {
    final Audioplayer_1607016046_07b2b167c3 player;
    final AudioItem val$item;

    Audioplayer_1607016046_07b2b167c3$18(Audioplayer_1607016046_07b2b167c3 this$0, AudioItem audioItem) {
        this.player = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1607016046_07b2b167c3.access$5300(this.player);
        Audioplayer_1607016046_07b2b167c3.access$5500(this.player);
        this.player.trackInfoTitle = this.val$item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.val$item.description;
        Audioplayer_1607016046_07b2b167c3.access$5100(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
