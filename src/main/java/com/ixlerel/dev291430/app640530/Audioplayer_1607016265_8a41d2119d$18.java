/*
 * Fallback for adding the item as a favorite without track info: it closes dialog 3 and ends the
 * request, takes only the URL and track type from the item with the text fields empty, then shows
 * dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607016265_8a41d2119d$18 implements Runnable {
    final Audioplayer_1607016265_8a41d2119d owner;
    final AudioItem item;

    Audioplayer_1607016265_8a41d2119d$18(Audioplayer_1607016265_8a41d2119d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.resetTrackInfoRequest();
        owner.favoriteUrl = item.url;
        owner.favoriteArtist = "";
        owner.favoriteTitle = "";
        owner.favoriteAlbum = "";
        owner.favoriteComment = "";
        owner.favoriteTrackType = item.trackType;
        owner.updateFavoriteInfo();
        owner.addingFavorite = true;
        owner.showDialog(2);
    }
}
