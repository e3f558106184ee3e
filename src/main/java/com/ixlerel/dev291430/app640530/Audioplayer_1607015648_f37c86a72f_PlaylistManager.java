/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static query helpers can read progress from any context
 * without a running service instance. Loaded or expanded playlists are passed to AudioService and
 * kept in the static currentPlaylist, which a later SAVE writes out. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags the loader and expander that the worker
 * thread checks once its work finishes.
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

public class Audioplayer_1607015648_f37c86a72f_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below begins with this prefix, which getActionPrefix exposes
	 * so receivers can match on it; the extra keys do not begin with it.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
	 */
	private static final String SHARED_PREFS_KEY = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager";

	private static final String LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015648_f37c86a72f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it when they broadcast
	 * success, setCurrentPlaylist lets callers set it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private         LocalBroadcastManager   localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these as
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader        loader;
	private volatile Playlist.PlaylistExpander      expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1607015648_f37c86a72f_PlaylistManager() {
		super("Audioplayer_1607015648_f37c86a72f_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent that targets this service for the given file.
	 */
	static Intent buildLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1607015648_f37c86a72f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * @param filename Filename of the playlist
	 * @return The playlist, or null if it is stale or there was an error loading it
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// now is taken before the file is opened, so the age measures the file's timestamp
				// against the moment the load began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader is cancelled or fails without throwing, p stays null and the
				// status becomes ERROR_LOADING on a failure; the caller records a cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 172800000 ms before now, age
					// exceeds maxAge and the result is STALE without the playlist being read; a
					// timestamp later than now gives a negative age, which is also STALE.
					long age = (now - loader.timestamp);
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent runs its cancel check and
						// before currentPlaylist is replaced by the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename; only a successful write returns
	 * early after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (null != p &&
				null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extra of the error and not-loaded broadcasts, and the persisted
	 * copy feeds loadStatus and the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before setStatus
				// returns and before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with extras based on values provided
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last recorded, so each caller sets the failure
		// status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, when it holds the write in
		// progress; otherwise a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to LOAD intents without this extra;
				// buildLoadIntent always supplies 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default 1 day
				Playlist p = null;
				if (null != filename && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					// A null or empty filename fails at once, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load so that a cancel arriving during it wins: even a
				// successfully read playlist is then reported as CANCELLED_LOADING, and
				// currentPlaylist is not replaced.
				if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != p) {
					broadcastPlaylistLoaded(p, filename);
				}
				else {
					// The not-loaded broadcast carries the status that loadPlaylist set, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Expansion builds on the playlist already held in currentPlaylist; without one
				// the request fails with ERROR_EXPANDING and an error broadcast that has no id.
				final Playlist existing = currentPlaylist;
				if (null != existing) {
					// A missing resource-id extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename with the flag set
					// still reaches savePlaylist and ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.id);
						return;
					} else if (null != existing) {
						final Resources resources = getResources();
						if (null == resources) {
							p = null;
						} else {
							// The expander takes the existing playlist's id and name, and the
							// lines below copy its title, author, description and artwork, so the
							// built playlist keeps the same identity and metadata.
							expander = new Playlist.PlaylistExpander(existing.id, existing.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = existing.title;
								expander.author = existing.author;
								expander.description = existing.description;
								expander.artwork = existing.artwork;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived while tracks were being added takes precedence over a
					// playlist that was built.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.id);
					} else if (null != p) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist becomes p
						// in the broadcast below.
						AudioService.onPlaylistExpanded(p);

						broadcastPlaylistExpanded(p);

						// Saving runs after the expanded broadcast, so listeners receive
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existing.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// Saves the static currentPlaylist; savePlaylist sets SAVING again and turns a
				// null playlist or filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (null != p) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced just before sending, so a receiver calling
			// getCurrentPlaylist sees the new playlist; broadcastPlaylistExpanded does the same.
			currentPlaylist = p;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (null != p) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
