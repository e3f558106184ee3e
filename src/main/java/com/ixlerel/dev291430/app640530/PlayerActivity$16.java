/*
 * Passes stream stats for the captured audio item on to PlayerActivity.handleStreamStats, and
 * stores a response's HTML in the player's lastBadHtml only when its code is -3 or -1.
 */
package com.ixlerel.dev291430.app640530;

final class PlayerActivity$16 implements StreamStatsFetcher.ResultListener {
    final PlayerActivity player;
    final AudioItem audioItem;

    PlayerActivity$16(PlayerActivity player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatsReceived(StreamStats stats) {
        PlayerActivity.handleStreamStats(this.player, this.audioItem, stats);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.player.lastBadHtml = html;
        }
    }
}
