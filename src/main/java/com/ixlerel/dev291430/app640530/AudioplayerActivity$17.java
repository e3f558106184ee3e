/*
 * Fills the activity's track fields when track info arrives for one audio item, then removes
 * dialog 3, sets showTrackInfo and opens dialog 2. Title and description always come from the
 * item. Artist, album and genre come from the result, or become empty strings when it is null, and
 * the comment is always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity context, AudioItem audioItem) {
        activity = context;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        activity.trackTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        AudioplayerActivity.access$5100(activity);
        activity.showTrackInfo = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
