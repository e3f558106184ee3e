/*
 * When track info arrives for one AudioItem, fills the player's track-info fields, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from info, or become empty strings when info is null. The shoutcast field is
 * always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016046_07b2b167c3$17 implements TrackInfoCallback {
    final Audioplayer_1607016046_07b2b167c3 player;
    final AudioItem val$item;

    Audioplayer_1607016046_07b2b167c3$17(Audioplayer_1607016046_07b2b167c3 this$0, AudioItem audioItem) {
        this.player = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1607016046_07b2b167c3.access$5300(this.player);
        this.player.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.val$item.description;
        Audioplayer_1607016046_07b2b167c3.access$5100(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1607016046_07b2b167c3.access$5500(this.player);
        this.player.showDialog(2);
    }
}
