package com.ixlerel.dev291430.app640530;

/**
 * Receives the tags an AssetInfoTask or FileInfoTask read, on the main thread; null when they
 * could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
