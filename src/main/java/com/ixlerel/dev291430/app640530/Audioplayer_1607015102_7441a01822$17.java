/*
 * Fills the outer object's track-info fields when info for the captured track arrives, then
 * replaces dialog 3 with dialog 2. Title and description always come from the track; artist, album
 * and year come from the TrackInfo, or become empty strings when it is null, and the Shoutcast
 * field is always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015102_7441a01822$17 implements TrackInfoListener
{
    final Audioplayer_1607015102_7441a01822 outer;
    final AudioItem val$track;
    
    Audioplayer_1607015102_7441a01822$17(final Audioplayer_1607015102_7441a01822 outer, final AudioItem val$track) {
        this.outer = outer;
        this.val$track = val$track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1607015102_7441a01822.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$track.description;
        Audioplayer_1607015102_7441a01822.access$5100(this.outer);
        // Set before access$5500 and showDialog run, so both see the info dialog as showing.
        this.outer.showingTrackInfo = true;
        Audioplayer_1607015102_7441a01822.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
