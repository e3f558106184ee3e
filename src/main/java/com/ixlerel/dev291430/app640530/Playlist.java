package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

	/** Equality of playlists: the very same playlist object, whose index and state are shared. */
	public boolean matches(Object other) {
		return this == other;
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
			playlist.folder = key == null ? null : key.indexOf('/') < 0 ? key : key.substring(0, key.indexOf('/'));
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's four track arrays; each remote M3U list among the tracks is
	 * fetched and its entries become remote file tracks. Runs on a worker thread, and cancel() may
	 * come from another.
	 */
	public static class Expander extends PlaylistExpander {
		public String title;
		public String author;
		public String imageUrl;
		public String description;
		public String category;
		volatile FileHandler.State state = FileHandler.State.PENDING;

		public Expander(String id, String title) {
			super(null);
			key = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == FileHandler.State.PENDING;
		}

		public boolean isRunning() {
			return state == FileHandler.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == FileHandler.State.CANCELLED;
		}

		public synchronized void cancel() {
			state = FileHandler.State.CANCELLED;
		}

		/** Adds a track for each row, or the entries of the row's list; a list that fails ends it. */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state == FileHandler.State.PENDING) {
					state = FileHandler.State.RUNNING;
				}
			}
			for (int i = 0; i < files.length && state == FileHandler.State.RUNNING; i++) {
				TrackType type = TrackType.fromWord(trackTypes[i]);
				if (!type.isExpandable()) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					addListEntries(files[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
					if (state != FileHandler.State.CANCELLED) {
						state = FileHandler.State.ERROR;
					}
				}
			}
			return this;
		}

		/** Adds each entry of the M3U list at the URL as a remote file, titled by its #EXTINF line. */
		private void addListEntries(String listUrl, String description) throws IOException {
			URL url = new URL(listUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					throw new IOException("HTTP " + code + " for " + listUrl);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				for (String line; state == FileHandler.State.RUNNING && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						String entry = new URL(url, line).toString();
						tracks.add(new AudioItem(entry, title != null ? title : entry.substring(entry.lastIndexOf('/') + 1),
								description, TrackType.FILE));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a list could not be fetched or the expansion was cancelled. */
		@Override
		public Playlist build() {
			if (state == FileHandler.State.ERROR || state == FileHandler.State.CANCELLED) {
				return null;
			}
			Playlist playlist = super.build();
			playlist.title = title;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.category = category;
			state = FileHandler.State.DONE;
			return playlist;
		}
	}

	/**
	 * Saves a playlist to an app-private JSON file with the time of saving, and reads it back:
	 * open reads the file and its save time, load rebuilds the playlist.
	 */
	public static class FileHandler {
		public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile State state = State.PENDING;
		/** Wall-clock ms of the save. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public FileHandler() {
			this(null);
		}

		public FileHandler(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasError() {
			return state == State.ERROR;
		}

		/** A cancel from another thread stays. */
		private void setState(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}

		/** Reads the file and its save time; FileNotFoundException when there is no such file. */
		public void open(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				setState(State.ERROR);
				throw e;
			} catch (JSONException e) {
				setState(State.ERROR);
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/** The playlist of the opened file. */
		public Playlist load(Context context) throws IOException {
			try {
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.description = json.optString("description", null);
				loaded.category = json.optString("category", null);
				loaded.folder = json.optString("folder", null);
				loaded.owner = json.optString("owner", null);
				loaded.type = PlaylistType.valueOf(json.getString("type"));
				loaded.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					loaded.add(new AudioItem(track.getString("url"), track.optString("title"), track.optString("description"),
							TrackType.fromWord(track.getString("trackType"))));
				}
				setState(State.DONE);
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				setState(State.ERROR);
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes the playlist with the time now. */
		public void save(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				JSONObject saved = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl)
						.put("description", playlist.description)
						.put("category", playlist.category)
						.put("folder", playlist.folder)
						.put("owner", playlist.owner)
						.put("type", playlist.type.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.word));
				}
				out.write(saved.put("tracks", tracks).toString().getBytes("UTF-8"));
				setState(State.DONE);
			} catch (IOException e) {
				setState(State.ERROR);
				throw e;
			} catch (JSONException e) {
				setState(State.ERROR);
				throw new IOException("Playlist not saved", e);
			}
		}
	}
}
