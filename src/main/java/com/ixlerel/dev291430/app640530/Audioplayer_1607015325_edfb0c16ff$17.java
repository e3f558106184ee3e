/*
 * When track info arrives, removes dialog 3, clears and refills the owner's track-info fields from
 * the captured item and the result, then refreshes the view and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015325_edfb0c16ff$17 implements TrackInfoListener {
	final Audioplayer_1607015325_edfb0c16ff owner;
	final AudioItem val$item;


	@Override
	public final void onTrackInfoReceived(TrackInfo ti) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;

		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoView();
		owner.showDialog(2);
	}


	Audioplayer_1607015325_edfb0c16ff$17(Audioplayer_1607015325_edfb0c16ff audioplayer_1607015325_edfb0c16ff, AudioItem audioItem) {
		this.owner = audioplayer_1607015325_edfb0c16ff;
		val$item = audioItem;
	}
}
