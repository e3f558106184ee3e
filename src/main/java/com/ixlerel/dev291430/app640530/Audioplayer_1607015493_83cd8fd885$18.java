/*
 * Shows the track-info dialog for one item without fetched info: the title and description come
 * from the item and every other field is left empty.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015493_83cd8fd885$18 implements Runnable {
    final /* synthetic */ Audioplayer_1607015493_83cd8fd885 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1607015493_83cd8fd885$18(final Audioplayer_1607015493_83cd8fd885 _this, final AudioItem audioItem) {
        this.this$0 = _this;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Follows the same order as the listener in $17: reset state, set the fields, refresh the
        // views, then mark the dialog shown and open dialog 2.
        this.this$0.removeDialog(3);
        Audioplayer_1607015493_83cd8fd885.resetTrackInfoState(this.this$0);
        Audioplayer_1607015493_83cd8fd885.hideRefreshSpinner(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1607015493_83cd8fd885.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
