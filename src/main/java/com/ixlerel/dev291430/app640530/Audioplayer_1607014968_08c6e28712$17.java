/*
 * When track info arrives for an item, removes dialog 3, fills the player's track-info fields and
 * then shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014968_08c6e28712$17 implements TrackInfoListener {
    final Audioplayer_1607014968_08c6e28712 this$0;
    final AudioItem val$item;

    Audioplayer_1607014968_08c6e28712$17(Audioplayer_1607014968_08c6e28712 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1607014968_08c6e28712.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings; title and description always come from the item, and the shoutcast field is
        // always cleared.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1607014968_08c6e28712.access$5100(this.this$0);
        this.this$0.trackInfoRequested = true;
        // Here access$5500 runs after trackInfoRequested is set to true.
        Audioplayer_1607014968_08c6e28712.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
