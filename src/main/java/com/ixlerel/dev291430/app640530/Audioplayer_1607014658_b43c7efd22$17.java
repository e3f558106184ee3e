/*
 * Receives track info for one AudioItem, fills the activity's info fields, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item, artist, album and genre
 * come from trackInfo, and the comment is always cleared.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014658_b43c7efd22$17 implements TrackInfoListener
{
    final Audioplayer_1607014658_b43c7efd22 outer;
    final AudioItem audioItem;

    Audioplayer_1607014658_b43c7efd22$17(Audioplayer_1607014658_b43c7efd22 activity, AudioItem item)
    {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audioplayer_1607014658_b43c7efd22.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null trackInfo sets empty strings, so no values from an earlier track stay behind.
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1607014658_b43c7efd22.access$5100(this.outer);
        // trackInfoReady is set only after every info field is filled, and access$5500 runs after
        // that.
        this.outer.trackInfoReady = true;
        Audioplayer_1607014658_b43c7efd22.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
