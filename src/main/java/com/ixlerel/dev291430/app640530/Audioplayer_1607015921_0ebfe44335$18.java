/*
 * Runnable that shows the track-info dialog with only the held item's title and description,
 * blanking every other field.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015921_0ebfe44335$18 implements Runnable {
	final Audioplayer_1607015921_0ebfe44335 player;
    final AudioItem item;

    Audioplayer_1607015921_0ebfe44335$18(Audioplayer_1607015921_0ebfe44335 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
	public final void run() {
        player.removeDialog(3);
        player.stopRefreshAnimation();
        // Unlike the TrackInfo callback, this one calls prepareTrackInfoDialog before it assigns
        // the fields.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
