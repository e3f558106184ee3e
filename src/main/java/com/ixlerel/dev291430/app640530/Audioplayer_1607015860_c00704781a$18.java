/*
 * Shows track info for one AudioItem when no details are available: it removes dialog 3, fills the
 * title and description from the item with the other fields empty, and shows dialog 2. Unlike
 * TrackDetailsListener, it calls showTrackInfo before the fields are set.
 */
package com.ixlerel.dev291430.app640530;

final class TrackDetailsRunnable implements Runnable {
	final Audioplayer_1607015860_c00704781a activity;

	final AudioItem item;

	TrackDetailsRunnable(final Audioplayer_1607015860_c00704781a activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.onTrackInfoRequestDone();
		activity.showTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.ensureTextScalableAndVisible();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
