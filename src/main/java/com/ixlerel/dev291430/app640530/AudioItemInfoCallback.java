/*
 * Fills the audioplayer's track info fields for one audio item once its details arrive, then
 * closes dialog 3 and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.ixlerel.dev291430.app640530;

final class AudioItemInfoCallback implements TrackInfoListener {
        final Audioplayer_1607014724_c2e4fbe588 audioplayer;
        final AudioItem item;

        AudioItemInfoCallback(Audioplayer_1607014724_c2e4fbe588 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.audioplayer.removeDialog(3);
            this.audioplayer.infoTask = null;
            this.audioplayer.trackInfoTitle = this.item.title;
            // A null TrackInfo still opens the dialog, showing only the item's own title and
            // description.
            if (trackInfo != null) {
                this.audioplayer.trackInfoArtist = trackInfo.artist;
                this.audioplayer.trackInfoAlbum = trackInfo.album;
                this.audioplayer.trackInfoYear = trackInfo.year;
            } else {
                this.audioplayer.trackInfoArtist = "";
                this.audioplayer.trackInfoAlbum = "";
                this.audioplayer.trackInfoYear = "";
            }
            // The shoutcast field is emptied on both branches.
            this.audioplayer.trackInfoShoutcast = "";
            this.audioplayer.trackInfoDescription = this.item.description;
            // The scroll position goes back to the top for each item shown.
            this.audioplayer.trackInfoScrollY = 0;
            // Set before showDialog(2). Unlike AudioItemInfoRunnable, pendingItem is cleared here
            // after the fields are filled.
            this.audioplayer.showingTrackInfo = true;
            this.audioplayer.pendingItem = null;
            this.audioplayer.showDialog(2);
        }
    }
