/*
 * A playlist track, identified by its URL, with a display title, a description and a TrackType.
 * Artist, album and year start empty. Small predicates sort the track into asset, downloadable or
 * shareable. It is passed around as a Parcelable, written and read back field by field in a fixed
 * order.
 */
package com.ixlerel.dev291430.app640530;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track.
 */
public class AudioItem implements Parcelable {

	/**
	 * The placeholder is recognised by identity: matches rejects it even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String url;
	public String description;
	public TrackType trackType;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** A shared placeholder that matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * False when a is null; b may be null.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	/** The same track: the same URL, and not the empty placeholder. */
	public boolean matches(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file that may be cached. */
	public boolean isDownloadable() {
		// Only FILE tracks served over http or https count; assets are never cached.
		return trackType == TrackType.FILE && isRemote();
	}

	/** Shared text names the URL of remote tracks. */
	public boolean shouldShareUrl() {
		return !isAsset() && isRemote();
	}

	private boolean isRemote() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// Written by enum name so that createFromParcel can restore it with valueOf. The order of
		// writes must match the order of reads.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, which reads url, title, description and type
			// in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
