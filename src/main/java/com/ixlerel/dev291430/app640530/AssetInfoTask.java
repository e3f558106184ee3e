package com.ixlerel.dev291430.app640530;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened, and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The platform refuses a file it cannot parse with IllegalArgumentException or RuntimeException.
			e.printStackTrace();
			return null;
		} finally {
			try {
				try {
					retriever.release();
				} finally {
					afd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfoLoaded((TrackInfo) result);
	}
}
