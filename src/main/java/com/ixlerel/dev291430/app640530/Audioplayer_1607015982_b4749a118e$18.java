/*
 * Shows the track-info dialog for one item without fetched details. After removing dialog 3 and
 * calling access$5300 and access$5500, it takes the title and description from the item and
 * empties artist, album, year and shoutcast. It then calls access$5100, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015982_b4749a118e$18 implements Runnable {
    final Audioplayer_1607015982_b4749a118e audioplayer;
    final AudioItem item;

    Audioplayer_1607015982_b4749a118e$18(Audioplayer_1607015982_b4749a118e audioplayer_1607015982_b4749a118e, AudioItem audioItem) {
        this.audioplayer = audioplayer_1607015982_b4749a118e;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1607015982_b4749a118e.access$5300(audioplayer);
        Audioplayer_1607015982_b4749a118e.access$5500(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1607015982_b4749a118e.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
