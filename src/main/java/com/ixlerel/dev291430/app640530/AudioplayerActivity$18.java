/*
 * Shows track details using only what the audio item holds. It closes dialog 3, blanks artist,
 * album, genre and comment, takes title and description from the item, sets showTrackInfo and
 * opens dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity context, AudioItem audioItem) {
        activity = context;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        AudioplayerActivity.access$5100(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
