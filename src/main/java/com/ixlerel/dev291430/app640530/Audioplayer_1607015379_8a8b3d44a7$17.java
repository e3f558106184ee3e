/*
 * For one AudioItem, removes dialog 3, then clears and refills the outer object's track-info
 * fields and shows dialog 2. Title and description come from the item; artist, album and year come
 * from the result, or are set to empty strings when it is null.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015379_8a8b3d44a7$17 implements TrackInfoListener {

	final Audioplayer_1607015379_8a8b3d44a7 outer;
    final AudioItem item;

    Audioplayer_1607015379_8a8b3d44a7$17 (Audioplayer_1607015379_8a8b3d44a7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfoResult) {

    	outer.removeDialog(3);
    	outer.clearTrackInfoViews();
    	
    	outer.trackInfoTitle = item.title;
    	
		if (trackInfoResult != null) {
	    	outer.trackInfoArtist = trackInfoResult.artist; 
	    	outer.trackInfoAlbum = trackInfoResult.album;
	    	outer.trackInfoYear = trackInfoResult.year;
		} else {
	    	outer.trackInfoArtist = "";
	    	outer.trackInfoAlbum = "";
	    	outer.trackInfoYear = "";
		}
    	// The shoutcast field is cleared in both cases, since the result supplies no value for it.
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	    	    	
    	outer.refreshTrackInfoViews();
    	    	    	
    	outer.showingTrackInfo = true;
    	outer.prepareTrackInfoDialog();
    	outer.showDialog(2);		    
    }
}
