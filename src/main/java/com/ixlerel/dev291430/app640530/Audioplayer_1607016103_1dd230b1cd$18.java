/*
 * Shows track info for an item without a lookup result: the fields are reset, the item's title and
 * description are set, and artist, album, year and shoutcast are blanked. It differs from the
 * listener above in that prepareTrackInfoDialog runs before the fields are filled.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016103_1dd230b1cd$18 implements Runnable {
    final Audioplayer_1607016103_1dd230b1cd activity;
    final AudioItem item;

    Audioplayer_1607016103_1dd230b1cd$18(Audioplayer_1607016103_1dd230b1cd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1607016103_1dd230b1cd.resetTrackInfo(this.activity);
        Audioplayer_1607016103_1dd230b1cd.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        Audioplayer_1607016103_1dd230b1cd.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
