/*
 * Handles track info for one AudioItem: it removes dialog 3, fills the player's info fields from
 * the result and the item, marks the info as loaded and shows dialog 2.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015220_b2e279ba0d$17
implements TrackInfoListener
{
	final /*synthetic*/ Audioplayer_1607015220_b2e279ba0d	this$0;
	final /*synthetic*/ AudioItem	val$audioItem;

	Audioplayer_1607015220_b2e279ba0d$17(final Audioplayer_1607015220_b2e279ba0d player, final AudioItem audioItem) {
		this.this$0 = player;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo i) {
		this.this$0.removeDialog(3);
		Audioplayer_1607015220_b2e279ba0d.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$audioItem.title;
		// A null result blanks artist, album and genre instead of leaving the values from an
		// earlier track.
		if (i != null) {
			this.this$0.infoArtist = i.artist;
			this.this$0.infoAlbum = i.album;
			this.this$0.infoGenre = i.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$audioItem.description;
		Audioplayer_1607015220_b2e279ba0d.access$5100(this.this$0);
		// trackInfoLoaded is set before access$5500 runs, whereas the fallback runnable calls
		// access$5500 earlier.
		this.this$0.trackInfoLoaded = true;
		Audioplayer_1607015220_b2e279ba0d.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
