/*
 * Shows the track-info dialog with only the captured item's title and description, and every other
 * field blank.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015325_edfb0c16ff$18 implements Runnable {
	final Audioplayer_1607015325_edfb0c16ff owner;
	final AudioItem val$item;


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The view is updated right after clearing, before the new title and description are set;
		// refreshTrackInfo then runs on the new values.
		owner.updateTrackInfoView();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


	Audioplayer_1607015325_edfb0c16ff$18(Audioplayer_1607015325_edfb0c16ff audioplayer_1607015325_edfb0c16ff, AudioItem audioItem) {
		this.owner = audioplayer_1607015325_edfb0c16ff;
		val$item = audioItem;
	}
}
