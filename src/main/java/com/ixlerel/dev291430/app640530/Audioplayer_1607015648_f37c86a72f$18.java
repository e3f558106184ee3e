/*
 * Runnable that shows the track-info dialog for one AudioItem without looked-up details: it closes
 * dialog 3, takes the title and description from the item, blanks artist, album, year and
 * Shoutcast, sets showingTrackInfo and opens dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015648_f37c86a72f$18 implements Runnable
{

    final Audioplayer_1607015648_f37c86a72f player;
    final AudioItem item;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1607015648_f37c86a72f.access$5300(player);
        // access$5500 runs here before the fields are filled, whereas the listener in $17 calls it
        // after setting showingTrackInfo.
        Audioplayer_1607015648_f37c86a72f.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1607015648_f37c86a72f.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    Audioplayer_1607015648_f37c86a72f$18(Audioplayer_1607015648_f37c86a72f audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
