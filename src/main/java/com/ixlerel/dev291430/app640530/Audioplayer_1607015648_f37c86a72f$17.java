/*
 * Handles the result of a track-info lookup for one AudioItem: it closes dialog 3, fills the
 * player's trackInfo* fields, sets showingTrackInfo and opens dialog 2. The title and description
 * always come from the item and the Shoutcast field is always cleared; only artist, album and year
 * depend on the lookup result.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015648_f37c86a72f$17 implements TrackInfoListener
{

    final Audioplayer_1607015648_f37c86a72f player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1607015648_f37c86a72f.access$5300(player);
        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // that values from an earlier lookup are not shown.
        if (trackInfo != null)
        {
            player.trackInfoTitle = item.title;
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
            player.trackInfoShoutcast = "";
            player.trackInfoDescription = item.description;
            Audioplayer_1607015648_f37c86a72f.access$5100(player);
            player.showingTrackInfo = true;
            Audioplayer_1607015648_f37c86a72f.access$5500(player);
            player.showDialog(2);
            return;
        } else
        {
            player.trackInfoTitle = item.title;
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
            player.trackInfoShoutcast = "";
            player.trackInfoDescription = item.description;
            Audioplayer_1607015648_f37c86a72f.access$5100(player);
            player.showingTrackInfo = true;
            Audioplayer_1607015648_f37c86a72f.access$5500(player);
            player.showDialog(2);
            return;
        }
    }

    Audioplayer_1607015648_f37c86a72f$17(Audioplayer_1607015648_f37c86a72f audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
