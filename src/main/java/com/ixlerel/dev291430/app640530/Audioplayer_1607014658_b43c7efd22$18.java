/*
 * Fallback that fills the activity's info fields for one AudioItem without track info: it uses the
 * item's title and description and leaves artist, album, genre and comment empty. Unlike the
 * track-info listener, it calls access$5500 before the fields are filled and before trackInfoReady
 * is set, then shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014658_b43c7efd22$18 implements java.lang.Runnable
{
    final Audioplayer_1607014658_b43c7efd22 outer;
    final AudioItem audioItem;

    Audioplayer_1607014658_b43c7efd22$18(Audioplayer_1607014658_b43c7efd22 activity, AudioItem item)
    {
        super();
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1607014658_b43c7efd22.access$5300(this.outer);
        Audioplayer_1607014658_b43c7efd22.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1607014658_b43c7efd22.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
