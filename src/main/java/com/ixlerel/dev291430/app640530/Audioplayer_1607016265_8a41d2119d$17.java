/*
 * Track-info callback for one item: it closes dialog 3, ends the pending request, fills the
 * owner's favorite fields from the item and the returned info, then marks a favorite as being
 * added and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016265_8a41d2119d$17 implements TrackInfoListener {
    final Audioplayer_1607016265_8a41d2119d owner;
    final AudioItem item;

    Audioplayer_1607016265_8a41d2119d$17(Audioplayer_1607016265_8a41d2119d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.favoriteUrl = item.url;
        // Null track info yields empty strings, not nulls, for artist, title and album, so later
        // code can read them safely.
        if (trackInfo != null) {
            owner.favoriteArtist = trackInfo.artist;
            owner.favoriteTitle = trackInfo.title;
            owner.favoriteAlbum = trackInfo.album;
        } else {
            owner.favoriteArtist = "";
            owner.favoriteTitle = "";
            owner.favoriteAlbum = "";
        }
        owner.favoriteComment = "";
        owner.favoriteTrackType = item.trackType;
        owner.updateFavoriteInfo();
        owner.addingFavorite = true;
        owner.resetTrackInfoRequest();
        owner.showDialog(2);
    }
}
