/*
 * Callback that fills the player's track-info fields from a TrackInfo result and the held item,
 * then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015921_0ebfe44335$17 implements TrackInfoCallback {
	final Audioplayer_1607015921_0ebfe44335 player;
    final AudioItem item;

    Audioplayer_1607015921_0ebfe44335$17(Audioplayer_1607015921_0ebfe44335 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.stopRefreshAnimation();
        player.trackInfoTitle = item.title;
        // With a null result the artist, album and year fields become empty strings, leaving only
        // the item's title and description.
        if(trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfo();
        // All fields and the showing flag are set before prepareTrackInfoDialog and showDialog, so
        // the dialog is built from current values.
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
