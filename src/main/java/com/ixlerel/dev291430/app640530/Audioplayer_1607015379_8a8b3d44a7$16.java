/*
 * Callback tied to one AudioItem: a result is passed to the outer object's fillTrackInfo for that
 * item, and for status codes -3 or -1 the content is kept in lastBadHtml; other codes are ignored.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015379_8a8b3d44a7$16 implements TrackInfoClient.Callback {

	final Audioplayer_1607015379_8a8b3d44a7 outer;
	final AudioItem item;
	
	Audioplayer_1607015379_8a8b3d44a7$16 (Audioplayer_1607015379_8a8b3d44a7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult (TrackInfoResponse result) {
	    outer.fillTrackInfo(item, result);	    
    };
	
	@Override
	public final void onStatus (String content, int statusCode)
    {
		if (statusCode == -3 || statusCode == -1) {
			
			outer.lastBadHtml = content;
			
		}
    };
}
