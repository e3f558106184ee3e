package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, its current track, and the order and repeat rules for moving on.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistType { AUTOMATIC }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	private static final Random RANDOM = new Random();

	/** Stable id of the logical playlist. */
	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String category;
	/** Asset sub-folder of the playlist's asset tracks. */
	public String folder;
	/** Class name of the screen that owns the playlist. */
	public String owner;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items = new ArrayList<>();
	/** Play order: indexes into items, shuffled in SHUFFLE mode. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	/** Nothing to do before comparing playlists; kept for the screens that call it. */
	public static void prepare() {
	}

	/** True when some track type of the arrays names a remote list that must be expanded. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++) {
			if (TrackType.fromWord(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	void add(AudioItem item) {
		items.add(item);
		order.add(items.size() - 1);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical playlist, possibly another instance. */
	public boolean isSame(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean matches(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The track is current and playing or paused. */
	public boolean isItemPlaying(int index) {
		return index == currentIndex && index != -1
				&& (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Paused);
	}

	/** Draws a new play order; the current track comes first. */
	public void shuffle() {
		Collections.shuffle(order, RANDOM);
		if (currentIndex != -1 && order.remove(Integer.valueOf(currentIndex))) {
			order.add(0, currentIndex);
		}
	}

	private int orderPosition() {
		return order.indexOf(currentIndex);
	}

	private int trackAt(int position) {
		return shuffleMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		return shuffleMode == PlaylistMode.SHUFFLE ? orderPosition() : index;
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
		currentIndex = trackAt((position - 1 + items.size()) % items.size());
	}

	/**
	 * Moves to the next track in play order. A finished track repeats under ONE_TRACK; at the end of
	 * the list a manual step or ALL_TRACKS wraps to the first track, and a finished list under OFF
	 * stops. Returns false when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int next = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
		if (next >= items.size()) {
			if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = trackAt(next);
		return true;
	}

	/**
	 * Builds a screen's playlist: its key, type, modes and owner, and the tracks from its
	 * resource arrays.
	 */
	public static class PlaylistExpander {
		public String key;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String owner;
		final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context) {
		}

		/** Adds a track for each row of the four equal-length arrays. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromWord(types[i])));
			}
			return this;
		}

		/** The playlist; its asset folder is the first segment of the key. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.owner = owner;
			playlist.folder = key == null ? null : key.substring(0, Math.max(0, key.indexOf('/')));
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
