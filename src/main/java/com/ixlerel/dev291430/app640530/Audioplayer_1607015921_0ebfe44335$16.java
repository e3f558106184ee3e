/*
 * Callback bound to a player and an audio item: a successful load shows the track-info dialog with
 * the returned data, and an error stores the returned HTML on the player.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015921_0ebfe44335$16 implements StreamInfoTask.AudioLoadCallback {
	final Audioplayer_1607015921_0ebfe44335 player;
    final AudioItem item;

    Audioplayer_1607015921_0ebfe44335$16(Audioplayer_1607015921_0ebfe44335 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
	public final void onResult(AudioData audiodata) {
        player.showTrackInfoDialog(item, audiodata);
    }

    @Override
	public final void onError(String badHtml, int errCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if(errCode == -3 || errCode == -1)
            player.lastBadHtml = badHtml;
    }
}
