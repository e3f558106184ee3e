/*
 * Fills the activity's track-info fields from a lookup result and then shows dialog 2, after first
 * removing dialog 3. Title and description always come from the item. Artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016103_1dd230b1cd$17 implements TrackInfoListener {
    final Audioplayer_1607016103_1dd230b1cd activity; 
    final AudioItem item;

    Audioplayer_1607016103_1dd230b1cd$17(Audioplayer_1607016103_1dd230b1cd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The fields are reset before they are reassigned, and the views are refreshed only after
        // every field is set.
        Audioplayer_1607016103_1dd230b1cd.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1607016103_1dd230b1cd.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, just before showDialog.
        Audioplayer_1607016103_1dd230b1cd.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
