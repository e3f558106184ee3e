package com.ixlerel.dev291430.app640530;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up for the track-info dialog. The screen keeps the running one so the
 * dialog's cancel can stop it; a cancelled task answers no one.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** Reads the tags from a retriever whose data source is set, then releases it. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
