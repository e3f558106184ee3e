/*
 * Fills the player's track-info fields for one item once info arrives, then sets showingTrackInfo
 * and shows dialog 2. Before that it removes dialog 3 and calls access$5300. Title and description
 * always come from the item, and the shoutcast field is cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015982_b4749a118e$17 implements TrackInfoCallback {
    final Audioplayer_1607015982_b4749a118e audioplayer;
    final AudioItem item;

    Audioplayer_1607015982_b4749a118e$17(Audioplayer_1607015982_b4749a118e audioplayer_1607015982_b4749a118e, AudioItem audioItem) {
        this.audioplayer = audioplayer_1607015982_b4749a118e;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1607015982_b4749a118e.access$5300(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty strings instead of keeping values
        // from an earlier item.
        if (info != null) {
            audioplayer.trackInfoArtist = info.artist;
            audioplayer.trackInfoAlbum = info.album;
            audioplayer.trackInfoYear = info.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1607015982_b4749a118e.access$5100(audioplayer);
        // access$5500 runs here after the fields are set, while the Runnable variant calls it
        // before writing them.
        audioplayer.showingTrackInfo = true;
        Audioplayer_1607015982_b4749a118e.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
