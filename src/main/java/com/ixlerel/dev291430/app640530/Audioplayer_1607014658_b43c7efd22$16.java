/*
 * Callback for loading one AudioItem. It passes the loaded data and the item back to the activity
 * through access$3300. It keeps a status message as the activity's errorMessage only when the type
 * is -3 or -1, and ignores every other type.
 */
package com.ixlerel.dev291430.app640530;

final class Audioplayer_1607014658_b43c7efd22$16 implements AudioDataLoader.AudioLoadCallback
{
    final Audioplayer_1607014658_b43c7efd22 outer;
    final AudioItem audioItem;

    Audioplayer_1607014658_b43c7efd22$16(Audioplayer_1607014658_b43c7efd22 activity, AudioItem item)
    {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onAudioDataLoaded(AudioData audioData)
    {
        Audioplayer_1607014658_b43c7efd22.access$3300(this.outer, audioItem, audioData);
    }

    @Override
    public final void onStatus(String message, int type)
    {
        if ((type == -3) || (type == -1))
        {
            this.outer.errorMessage = message;
        }
    }
}
