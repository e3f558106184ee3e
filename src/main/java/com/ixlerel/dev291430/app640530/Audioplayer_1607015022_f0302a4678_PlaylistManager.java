/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which keeps the value in a volatile field and also commits it to shared preferences,
 * so static helpers such as isLoading can read it from any context. The loaded or expanded
 * playlist is held in a static field shared across instances; SAVE writes whatever is held there,
 * so a save only has content after a load, an expand or a call to setLoadedPlaylist. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the running loader or
 * expander instead of waiting in the queue.
 */
package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607015022_f0302a4678_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getActionPrefix, while the extra keys are literal
	 * strings; receivers must filter on these exact values and on the DEFAULT category that every
	 * broadcast here adds.
	 */
	public static final String STATUS_EXTRA_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS", FILENAME_EXTRA_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", PLAYLIST_ID_EXTRA_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID", PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED", ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR", PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED", PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED", PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", LOAD_ACTION = getActionPrefix() + "action.LOAD", SAVE_ACTION = getActionPrefix() + "action.SAVE", CANCEL_ACTION = getActionPrefix() + "action.CANCEL", EXPAND_ACTION = getActionPrefix() + "action.EXPAND", MAX_AGE_MILLISECS_EXTRA_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", FILES_RES_ID_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", TITLES_RES_ID_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", DESCRIPTIONS_RES_ID_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_TYPES_RES_ID_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", SAVE_AFTER_EXPAND_KEY = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by the static accessors; written after a successful load or
	 * expand and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel work in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy it into
	 * the STATUS extra, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset, so a later LOAD or EXPAND handled by the same
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1607015022_f0302a4678_PlaylistManager() {
		super("Audioplayer_1607015022_f0302a4678_PlaylistManager");
	}
	
	/**
	 * The explicit zero overrides the one-day default that onHandleIntent uses when the max age
	 * extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1607015022_f0302a4678_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA_KEY, 0L);
		return intent;
	}
	
	/**
	 * Returns null for stale, failed, missing or cancelled loads, leaving the reason in the
	 * status; only a fresh result is turned into a playlist and passed to AudioService.
	 */
	private Playlist loadPlaylist(final String s, final long max_age_millisecs) {
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before the load starts, so the time the read itself takes does not add to the
			// measured age.
			final long currentTimeMillis = System.currentTimeMillis();
			fileLoader.load(this, s);
			// A cancelled load returns null here without changing the status.
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				final long max_AGE_MILLISECS = currentTimeMillis - fileLoader.timestamp;
				// With a max age of 86400000 and a file stamped 90000000 ms before the start, the
				// age 90000000 exceeds the limit and the result is STALE; a timestamp later than
				// the start gives a negative age, which also counts as stale.
				if (max_age_millisecs > 0L && (max_AGE_MILLISECS < 0L || max_AGE_MILLISECS > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = fileLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The manager's own currentPlaylist is not set here; onHandleIntent stores it
				// after its cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			if (fileLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (FileNotFoundException ex2) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}
	
	/**
	 * Defaults to UNKNOWN when nothing has been written yet; the preferences file name must match
	 * the one used by persistStatus, and valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus none = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev291430.app640530.Audioplayer_1607015022_f0302a4678.PlaylistManager", 0);
		PlaylistStatus value = none;
		if (sharedPreferences != null) {
			value = none;
			if (sharedPreferences.contains("STATUS")) {
				value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	/**
	 * Called from the static constant initialisers, so it must stay static and use no instance
	 * state.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev291430.app640530.Audioplayer_1607015022_f0302a4678.PlaylistManager.";
	}
	
	/**
	 * Lets other classes replace the shared playlist that SAVE writes and EXPAND starts from.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audioplayer_1607015022_f0302a4678_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return Audioplayer_1607015022_f0302a4678_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the file name when it is not null.
	 */
	private void savePlaylist(final Playlist playlist, final String s) {
		if (playlist != null && s != null && !"".equals(s)) {
			setStatus(PlaylistStatus.SAVING);
			if ((fileLoader = new Playlist.PlaylistLoader(playlist)) == null) {
				return;
			}
			try {
				fileLoader.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				this.sendSavedBroadcast(s);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendErrorBroadcast(s, null);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here as well as in isSaving, so callers see an expand as both loading
		// and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * The file name lets receivers tell which save has finished.
	 */
	private void sendSavedBroadcast(final String s) {
		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1607015022_f0302a4678_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(FILENAME_EXTRA_KEY, s);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * s is the file name and s2 the playlist id; each is left out of the intent when null.
	 */
	private void sendErrorBroadcast(final String s, final String s2) {
		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1607015022_f0302a4678_PlaylistManager.ERROR_BROADCAST_ACTION);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (s != null) {
			intent.putExtra(FILENAME_EXTRA_KEY, s);
		}
		if (s2 != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA_KEY, s2);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker thread moves on and
	 * later getStatus calls see it.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev291430.app640530.Audioplayer_1607015022_f0302a4678.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast goes through this
		// instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to run.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			// Copied to a local so that the check and the cancel call act on the same object even
			// if the volatile field changes in between.
			final Playlist.PlaylistExpander expander = this.expander;
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String stringExtra = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// A missing or empty file name fails before any loader is created.
				if (stringExtra == null || "".equals(stringExtra)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendErrorBroadcast(stringExtra, null);
					return;
				}
				// Without the extra, the max age defaults to one day, 86400000 ms.
				final Playlist playlist = this.loadPlaylist(stringExtra, intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_KEY, 86400000L));
				// Any of the three cancel signals turns the result into CANCELLED_LOADING,
				// replacing the status loadPlaylist set, and the playlist is then neither stored
				// nor announced here.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendErrorBroadcast(stringExtra, null);
					return;
				}
				if (playlist == null) {
					// The STATUS extra carries the reason loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent intent2 = new Intent();
					intent2.setAction(Audioplayer_1607015022_f0302a4678_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra(STATUS_EXTRA_KEY, status.name());
					intent2.putExtra(FILENAME_EXTRA_KEY, stringExtra);
					broadcastManager.sendBroadcast(intent2);
				}
				else if (playlist != null) {
					final Intent intent3 = new Intent();
					intent3.setAction(Audioplayer_1607015022_f0302a4678_PlaylistManager.PLAYLIST_LOADED_BROADCAST_ACTION);
					intent3.addCategory("android.intent.category.DEFAULT");
					// Stored before the broadcast so receivers that call getLoadedPlaylist see the
					// new playlist.
					Audioplayer_1607015022_f0302a4678_PlaylistManager.currentPlaylist = playlist;
					intent3.putExtra(FILENAME_EXTRA_KEY, stringExtra);
					intent3.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
					broadcastManager.sendBroadcast(intent3);
				}
			}
			else {
				if (EXPAND_ACTION.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist loadedPlaylist = getLoadedPlaylist();
					if (loadedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, null);
						return;
					}
					final String playlistId = loadedPlaylist.id;
					// All four resource id extras are needed: a missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int intExtra = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					final int intExtra2 = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					final int intExtra3 = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					final int intExtra4 = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					final String stringExtra2 = intent.getStringExtra(FILENAME_EXTRA_KEY);
					// A null file name still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean booleanExtra = !"".equals(stringExtra2) && intent.getBooleanExtra(SAVE_AFTER_EXPAND_KEY, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the loaded playlist's id, name, artist, genre,
							// album and year and builds a new playlist from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] stringArray = resources.getStringArray(intExtra);
								final String[] stringArray2 = resources.getStringArray(intExtra2);
								final String[] stringArray3 = resources.getStringArray(intExtra3);
								final String[] stringArray4 = resources.getStringArray(intExtra4);
								expander.artist = loadedPlaylist.artist;
								expander.genre = loadedPlaylist.genre;
								expander.album = loadedPlaylist.album;
								expander.year = loadedPlaylist.year;
								expanded = expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is reported even when build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent intent4 = new Intent();
							intent4.setAction(Audioplayer_1607015022_f0302a4678_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
							intent4.addCategory("android.intent.category.DEFAULT");
							Audioplayer_1607015022_f0302a4678_PlaylistManager.currentPlaylist = expanded;
							intent4.putExtra(PLAYLIST_ID_EXTRA_KEY, expanded.id);
							broadcastManager.sendBroadcast(intent4);
						}
						// The save runs after the EXPANDED broadcast, so its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (booleanExtra) {
							savePlaylist(expanded, stringExtra2);
						}
					}
					return;
				}
				if (SAVE_ACTION.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// If no playlist is held, savePlaylist reports ERROR_SAVING.
					savePlaylist(Audioplayer_1607015022_f0302a4678_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_KEY));
					return;
				}
				CANCEL_ACTION.equals(action);
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				final Playlist.PlaylistExpander expander = this.expander;
				if (expander != null) {
					expander.cancel();
				}
			}
			stopSelf();
		}
		return super.onStartCommand(intent, n, n2);
	}
}
