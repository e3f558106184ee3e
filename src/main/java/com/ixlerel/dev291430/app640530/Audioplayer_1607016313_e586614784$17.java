/*
 * Applies fetched track info for one AudioItem to the root: it removes dialog 3, takes the path
 * and title from the item and the artist, album and year from trackInfo, marks the info as loaded,
 * calls access$5500 and then shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016313_e586614784$17 implements TrackInfoListener {
    final Audioplayer_1607016313_e586614784 this$0;
    final AudioItem val$a;

    Audioplayer_1607016313_e586614784$17(Audioplayer_1607016313_e586614784 root, AudioItem audioItem) {
        this.this$0 = root;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1607016313_e586614784.access$5300(this.this$0);
        this.this$0.currentPath = this.val$a.path;
        // A null trackInfo clears the fields to empty strings, so values left over from the
        // previous track are not shown.
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.year = trackInfo.year;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.year = "";
        }
        // Genre is always cleared, because no genre is read from trackInfo.
        this.this$0.genre = "";
        this.this$0.title = this.val$a.title;
        Audioplayer_1607016313_e586614784.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        Audioplayer_1607016313_e586614784.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
