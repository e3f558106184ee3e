/*
 * Shows the track-info dialog using only what the captured audio item holds. It dismisses dialog
 * 3, resets the state and sets the title and description. It blanks the artist, album, year and
 * shoutcast fields, then refreshes the views, marks the info as ready and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class PlayerActivity$18 implements Runnable {
    final PlayerActivity player;
    final AudioItem audioItem;

    PlayerActivity$18(PlayerActivity player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        PlayerActivity.clearTrackInfoState(this.player);
        // Here the dialog is prepared before the fields are filled in.
        PlayerActivity.prepareTrackInfoDialog(this.player);
        this.player.trackInfoTitle = this.audioItem.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.audioItem.description;
        PlayerActivity.updateTrackInfoViews(this.player);
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
