/*
 * Fills the player's track-info fields when a track-info result arrives, then shows the track-info
 * dialog. It dismisses dialog 3, clears the old state, and takes the title and description from
 * the captured audio item and the artist, album and year from the result. It then refreshes the
 * views, marks the info as ready and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class PlayerActivity$17 implements TrackInfoListener {
    final PlayerActivity player;
    final AudioItem audioItem;

    PlayerActivity$17(PlayerActivity player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        PlayerActivity.clearTrackInfoState(this.player);
        this.player.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.audioItem.description;
        PlayerActivity.updateTrackInfoViews(this.player);
        this.player.trackInfoReady = true;
        PlayerActivity.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
