package com.ixlerel.dev291430.app640530;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the audio screens bind and start. (Being written: issue 3.)
 */
public class AudioService extends Service {

	/** Names are broadcast and read back with valueOf. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Placeholder until the playback service is merged: hands a loaded playlist to a live service. */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Placeholder until the playback service is merged: hands an expanded playlist to a live service. */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
