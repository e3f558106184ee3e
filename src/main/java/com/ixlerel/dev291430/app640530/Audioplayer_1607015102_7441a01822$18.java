/*
 * Shows the info dialog for the captured track using only its title and description, with artist,
 * album, year and Shoutcast cleared, after removing dialog 3.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015102_7441a01822$18 implements Runnable
{
    final Audioplayer_1607015102_7441a01822 outer;
    final AudioItem val$track;
    
    Audioplayer_1607015102_7441a01822$18(final Audioplayer_1607015102_7441a01822 outer, final AudioItem val$track) {
        this.outer = outer;
        this.val$track = val$track;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1607015102_7441a01822.access$5300(this.outer);
        // Unlike the TrackInfo listener, this calls access$5500 before the fields are filled and
        // before showingTrackInfo is set.
        Audioplayer_1607015102_7441a01822.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$track.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$track.description;
        Audioplayer_1607015102_7441a01822.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
