/*
 * Fills the outer object's info fields from the item alone, with artist, album, genre and comment
 * blank, then calls createPlaylist, sets infoReady and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

/**
 * Shows the info dialog without track info.
 */
final class Audioplayer_1607016156_c73e85588c$18 implements Runnable {

    final AudioItem item;

    Audioplayer_1607016156_c73e85588c$18(final Audioplayer_1607016156_c73e85588c parent, final AudioItem item) {
        outer = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1607016156_c73e85588c.access$5300(outer);
        Audioplayer_1607016156_c73e85588c.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.createPlaylist();
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1607016156_c73e85588c outer;
}
