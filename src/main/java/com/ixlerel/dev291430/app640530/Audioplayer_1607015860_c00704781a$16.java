/*
 * Receives the result of a track-info fetch for one AudioItem: a success passes the item and info
 * to the activity's handleTrackInfo, and an error stores the returned HTML in lastBadHtml only for
 * codes -3 and -1, ignoring all others.
 */
package com.ixlerel.dev291430.app640530;

final class TrackInfoLoadCallback implements TrackInfoFetcher.Listener {
	final Audioplayer_1607015860_c00704781a activity;

	final AudioItem item;

	TrackInfoLoadCallback(final Audioplayer_1607015860_c00704781a activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.handleTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackInfoError(final String htmlInfo, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = htmlInfo;
		}
	}
}
