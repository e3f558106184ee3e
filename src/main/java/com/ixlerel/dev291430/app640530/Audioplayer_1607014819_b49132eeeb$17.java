/*
 * Listener that fills the activity's details fields for one AudioItem once track details arrive,
 * then removes dialog 3 and shows dialog 2. Title and URL always come from the item. Artist, album
 * and year come from the details, or become empty strings when details is null. The comment field
 * is always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014819_b49132eeeb$17 implements TrackDetailsListener {
    final Audioplayer_1607014819_b49132eeeb activity;
    final AudioItem item;

    Audioplayer_1607014819_b49132eeeb$17(Audioplayer_1607014819_b49132eeeb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        activity.removeDialog(3);
        Audioplayer_1607014819_b49132eeeb.access$5300(activity);
        activity.detailsTitle = item.title;
        if (details != null) {
            activity.detailsArtist = details.artist;
            activity.detailsAlbum = details.album;
            activity.detailsYear = details.year;
        } else {
            activity.detailsArtist = "";
            activity.detailsAlbum = "";
            activity.detailsYear = "";
        }
        activity.detailsComment = "";
        activity.detailsUrl = item.url;
        Audioplayer_1607014819_b49132eeeb.access$5100(activity);
        // The fields and detailsLoaded are all set before showDialog(2) is called.
        activity.detailsLoaded = true;
        Audioplayer_1607014819_b49132eeeb.access$5500(activity);
        activity.showDialog(2);
    }
}
