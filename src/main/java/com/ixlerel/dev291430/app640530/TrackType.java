package com.ixlerel.dev291430.app640530;

/**
 * Kind of a playlist track, as named in a screen's track types array.
 */
public enum TrackType {
	/** A file in the APK's assets, under the playlist's folder. */
	ASSET("asset"),
	/** A remote audio file that may be cached for offline use. */
	FILE("file"),
	/** A remote live stream. */
	STREAM("stream"),
	/** A remote M3U list whose entries become the playlist's tracks. */
	PLAYLIST("playlist");

	public final String word;

	TrackType(String word) {
		this.word = word;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}

	public boolean isExpandable() {
		return this == PLAYLIST;
	}

	/** The type that the word names; an unknown word is a remote file. */
	public static TrackType fromWord(String word) {
		for (TrackType type : values()) {
			if (type.word.equalsIgnoreCase(word)) {
				return type;
			}
		}
		return FILE;
	}
}
