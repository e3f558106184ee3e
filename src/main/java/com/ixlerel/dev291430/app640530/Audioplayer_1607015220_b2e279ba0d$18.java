/*
 * Fallback that shows dialog 2 for one AudioItem without fetched track info: artist, album, genre
 * and comment are blank, while title and description come from the item.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015220_b2e279ba0d$18
implements Runnable
{
	final /*synthetic*/ Audioplayer_1607015220_b2e279ba0d	this$0;
	final /*synthetic*/ AudioItem	val$audioItem;

	Audioplayer_1607015220_b2e279ba0d$18(final Audioplayer_1607015220_b2e279ba0d player, final AudioItem audioItem) {
		this.this$0 = player;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1607015220_b2e279ba0d.access$5300(this.this$0);
		// Here access$5500 runs before the info fields are set and before trackInfoLoaded becomes
		// true.
		Audioplayer_1607015220_b2e279ba0d.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$audioItem.description;
		Audioplayer_1607015220_b2e279ba0d.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
