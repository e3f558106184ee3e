/*
 * Fills the activity's track-info fields once details for one AudioItem arrive, then displays
 * them. Dialog 3 is removed and the request marked done first; title and description always come
 * from the item, while artist, album and year come from the details or become empty strings when
 * they are null. Shoutcast is always cleared, and dialog 2 is shown last.
 */
package com.ixlerel.dev291430.app640530;

final class TrackDetailsListener implements TrackDetailsCallback {
	final Audioplayer_1607015860_c00704781a activity;

	final AudioItem item;

	TrackDetailsListener(final Audioplayer_1607015860_c00704781a activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetailsLoaded(final TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.onTrackInfoRequestDone();
		activity.trackInfoTitle = item.title;
		if (null != trackDetails) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.ensureTextScalableAndVisible();
		activity.showingTrackInfo = true;
		activity.showTrackInfo();
		activity.showDialog(2);
	}
}
