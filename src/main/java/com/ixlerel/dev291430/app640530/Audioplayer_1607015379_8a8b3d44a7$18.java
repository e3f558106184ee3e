/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description filled in;
 * artist, album, year and shoutcast are set to empty strings before the views are refreshed.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015379_8a8b3d44a7$18 implements Runnable {

	final Audioplayer_1607015379_8a8b3d44a7 outer;
	final AudioItem item;
	
	Audioplayer_1607015379_8a8b3d44a7$18 (Audioplayer_1607015379_8a8b3d44a7 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
	}

    @Override
    public final void run () {
    	outer.removeDialog(3);
    	outer.clearTrackInfoViews();
    	// Unlike the TrackInfoListener path, this prepares the dialog before the fields are
    	// filled, not after the refresh.
    	outer.prepareTrackInfoDialog();
    	
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";	    	    	
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	    	    	
    	outer.refreshTrackInfoViews();
    	    	    	
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    };
}
