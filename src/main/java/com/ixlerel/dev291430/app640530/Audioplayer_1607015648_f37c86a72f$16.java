/*
 * Callback that passes a finished audio load for the captured item, with its StreamStats, on to
 * the player, and on an error keeps the returned HTML in player.lastBadHtml only for codes -3 and
 * -1, ignoring every other code.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015648_f37c86a72f$16 implements AudioLoader.AudioLoadCallback
{

    final Audioplayer_1607015648_f37c86a72f player;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamStats streamStats)
    {
        Audioplayer_1607015648_f37c86a72f.access$3300(player, item, streamStats);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            player.lastBadHtml = html;
        }
    }

    Audioplayer_1607015648_f37c86a72f$16(Audioplayer_1607015648_f37c86a72f audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
