/*
 * Fills the player's track-info fields for one item when track info arrives, then refreshes the
 * views and shows the dialog. A null result still shows the dialog, using the item's own title and
 * description and leaving artist, album and year empty.
 */
package com.ixlerel.dev291430.app640530;

/**
 * Track info listener
 *
 */
final class Audioplayer_1607015493_83cd8fd885$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1607015493_83cd8fd885 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1607015493_83cd8fd885$17(final Audioplayer_1607015493_83cd8fd885 _this, final AudioItem audioItem) {
        this.this$0 = _this;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the state is reset, and dialog 2 opens only at the end, after
        // the views show the new values.
        this.this$0.removeDialog(3);
        Audioplayer_1607015493_83cd8fd885.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1607015493_83cd8fd885.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1607015493_83cd8fd885.hideRefreshSpinner(this.this$0);
        this.this$0.showDialog(2);
    }
}
