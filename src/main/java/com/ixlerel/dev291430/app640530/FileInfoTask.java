package com.ixlerel.dev291430.app640530;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track, remote (http) or local, from its URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			// The headers form takes remote URLs as well as paths; the plain one takes paths only.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfoLoaded((TrackInfo) result);
	}
}
