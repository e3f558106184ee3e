/*
 * Stream-info callback bound to one audio item. A loaded result goes with that item to the outer
 * object's downloadAudioPlaylistComplete.
 */
package com.ixlerel.dev291430.app640530;

/**
 * Receives the stream info requested for an audio item.
 */
final class Audioplayer_1607016156_c73e85588c$16 implements StreamInfoTask.AudioLoadCallback {

    final AudioItem item;

    Audioplayer_1607016156_c73e85588c$16(final Audioplayer_1607016156_c73e85588c parent, final AudioItem item) {
        outer = parent;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioData audio) {
        outer.downloadAudioPlaylistComplete(item, audio);
    }

    @Override
    public final void onLoadError(final String url, final int errorCode) {
        // Only these two codes record the URL in failedStreamUrl; other codes leave it unchanged.
        if (errorCode == -3 || errorCode == -1)
            outer.failedStreamUrl = url;
    }

    final Audioplayer_1607016156_c73e85588c outer;
}
