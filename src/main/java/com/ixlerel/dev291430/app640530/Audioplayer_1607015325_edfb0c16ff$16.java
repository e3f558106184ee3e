/*
 * Callback for a stats request on one captured item: it hands received stats with the item to the
 * owner's fillTrackInfo and keeps failing HTML on some errors.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015325_edfb0c16ff$16 implements TrackInfoUtil.ResultListener {
	final Audioplayer_1607015325_edfb0c16ff owner;


	final AudioItem val$item;
	@Override
	public final void onStatsReceived(StreamStats si) {
		owner.fillTrackInfo(val$item, si);
	}

	
	@Override
	public final void onError(String lastHtml, int errorCode) {
		// Only error codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			this.owner.lastBadHtml = lastHtml;
		}
	}


	Audioplayer_1607015325_edfb0c16ff$16(Audioplayer_1607015325_edfb0c16ff audioplayer_1607015325_edfb0c16ff, AudioItem audioItem) {
		this.owner = audioplayer_1607015325_edfb0c16ff;
		val$item = audioItem;
	}
}
