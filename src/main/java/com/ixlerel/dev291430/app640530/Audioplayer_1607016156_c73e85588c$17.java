/*
 * Track-info callback for one item: it removes dialog 3, fills the outer object's info fields from
 * the item and the track, then calls createPlaylist, sets infoReady and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

/**
 * Shows the info dialog with the retrieved track info.
 */
final class Audioplayer_1607016156_c73e85588c$17 implements TrackInfoCallback {

    final AudioItem item;

    Audioplayer_1607016156_c73e85588c$17(final Audioplayer_1607016156_c73e85588c parent, final AudioItem item) {
        outer = parent;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        outer.removeDialog(3);
        Audioplayer_1607016156_c73e85588c.access$5300(outer);
        outer.infoTitle = item.title;
        // A null track leaves artist, album and genre as empty strings, not null.
        if (track != null) {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoGenre = track.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.createPlaylist();
        outer.infoReady = true;
        // Here access$5500 runs after infoReady is set; the Runnable that shows the dialog without
        // track info calls it before the fields are filled.
        Audioplayer_1607016156_c73e85588c.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1607016156_c73e85588c outer;
}
