/*
 * Shows track info for an audio item without looking up any details. It closes dialog 3 and clears
 * infoTask and pendingItem. It keeps only the item's title and description, empties artist, album,
 * year and shoutcast, resets the scroll to 0, marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class AudioItemInfoRunnable implements Runnable {
        final Audioplayer_1607014724_c2e4fbe588 audioplayer;
        final AudioItem item;

        AudioItemInfoRunnable(Audioplayer_1607014724_c2e4fbe588 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(3);
            this.audioplayer.infoTask = null;
            this.audioplayer.pendingItem = null;
            this.audioplayer.trackInfoTitle = this.item.title;
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
            this.audioplayer.trackInfoShoutcast = "";
            this.audioplayer.trackInfoDescription = this.item.description;
            this.audioplayer.trackInfoScrollY = 0;
            this.audioplayer.showingTrackInfo = true;
            this.audioplayer.showDialog(2);
        }
    }
