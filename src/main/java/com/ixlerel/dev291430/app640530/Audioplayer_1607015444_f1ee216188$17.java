/*
 * Receives the track info for one AudioItem. It removes dialog 3 and calls access$5300, then fills
 * the outer object's info fields from the item's title and location and from the track info. It
 * then calls access$5100, sets trackInfoReady, calls access$5500 and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015444_f1ee216188$17 implements TrackInfoListener {
    final Audioplayer_1607015444_f1ee216188 this$0;

    Audioplayer_1607015444_f1ee216188$17(Audioplayer_1607015444_f1ee216188 audioplayer_1607015444_f1ee216188,
            AudioItem audioItem) {
        this.this$0 = audioplayer_1607015444_f1ee216188;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1607015444_f1ee216188.access$5300(this$0);
        this$0.infoTitle = audioItem.title;
        // With null track info the album, artist and genre fields are set to empty, so values from
        // a previously shown item never remain.
        if (trackinfo != null) {
            this$0.infoAlbum = trackinfo.album;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoAlbum = "";
            this$0.infoArtist = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = audioItem.location;
        Audioplayer_1607015444_f1ee216188.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1607015444_f1ee216188.access$5500(this$0);
        this$0.showDialog(2);
    }
}
