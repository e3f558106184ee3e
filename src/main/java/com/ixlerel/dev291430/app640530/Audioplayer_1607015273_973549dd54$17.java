/*
 * Handles the track info looked up for one AudioItem. It closes dialog 3, copies the item's path
 * and uri and the track's artist, album and genre into the outer instance, clears composer, sets
 * showDetails and opens dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015273_973549dd54$17 implements TrackInfoListener {
    final Audioplayer_1607015273_973549dd54 this$0;
    final AudioItem val$item;

    Audioplayer_1607015273_973549dd54$17(Audioplayer_1607015273_973549dd54 audioplayer_1607015273_973549dd54, AudioItem audioitem) {
        this$0 = audioplayer_1607015273_973549dd54;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1607015273_973549dd54.access$5300(this$0);
        this$0.itemPath = val$item.path;
        // A null result still opens the details dialog, with artist, album and genre set to empty
        // strings.
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.composer = "";
        this$0.itemUri = val$item.uri;
        Audioplayer_1607015273_973549dd54.access$5100(this$0);
        this$0.showDetails = true;
        Audioplayer_1607015273_973549dd54.access$5500(this$0);
        this$0.showDialog(2);
    }
}
