/*
 * Receives stream statistics for one AudioItem on behalf of the player: a result is passed along
 * with the player and item to access$3300, while an error only records its message.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607015220_b2e279ba0d$16
implements StreamInfoTask.ResultListener
{
	final /*synthetic*/ Audioplayer_1607015220_b2e279ba0d	this$0;
	final /*synthetic*/ AudioItem	val$audioItem;

	Audioplayer_1607015220_b2e279ba0d$16(final Audioplayer_1607015220_b2e279ba0d player, final AudioItem audioItem) {
		this.this$0 = player;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResult(final StreamStats stats) {
		Audioplayer_1607015220_b2e279ba0d.access$3300(this.this$0, this.val$audioItem, stats);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message in the player's streamError; any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.streamError = errorMessage;
		}
	}
}
