/*
 * Callback for an AudioRequest made for one AudioItem. A response is passed, together with the
 * item, to the owner's access$3300. Messages with codes -3 or -1 are stored in the owner's
 * statusMessage, and messages with any other code are dropped.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014170_c42a0eaf93$16 implements AudioRequest.Callback
{
  final Audioplayer_1607014170_c42a0eaf93 owner;
  final AudioItem item;

  Audioplayer_1607014170_c42a0eaf93$16(Audioplayer_1607014170_c42a0eaf93 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResponse(AudioResponse response)
  {
    Audioplayer_1607014170_c42a0eaf93.access$3300(this.owner, this.item, response);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // only the messages of codes -3 and -1 are kept
    if ((code == -3) || (code == -1))
    {
      // A later kept message replaces an earlier one.
      this.owner.statusMessage = message;
    }
  }
}
