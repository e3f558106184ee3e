/*
 * Runnable that fills the activity's details fields for one AudioItem without fetched details.
 * After removing dialog 3, it sets the title and URL from the item, clears artist, album, year and
 * comment, marks the details as loaded and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014819_b49132eeeb$18 implements Runnable {
    final Audioplayer_1607014819_b49132eeeb activity;
    final AudioItem item;

    Audioplayer_1607014819_b49132eeeb$18(Audioplayer_1607014819_b49132eeeb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1607014819_b49132eeeb.access$5300(activity);
        Audioplayer_1607014819_b49132eeeb.access$5500(activity);
        activity.detailsTitle = item.title;
        activity.detailsArtist = "";
        activity.detailsAlbum = "";
        activity.detailsYear = "";
        activity.detailsComment = "";
        activity.detailsUrl = item.url;
        Audioplayer_1607014819_b49132eeeb.access$5100(activity);
        activity.detailsLoaded = true;
        activity.showDialog(2);
    }
}
