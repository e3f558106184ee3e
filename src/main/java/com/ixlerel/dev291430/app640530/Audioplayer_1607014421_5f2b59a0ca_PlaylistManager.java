/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread. Each step's PlaylistStatus is recorded both in a volatile field and in shared
 * preferences, and outcomes are passed as intents to broadcastManager. A load reads a file with
 * Playlist.PlaylistLoader, rejects it as STALE when older than a maximum age, and stores the
 * result in the static loadedPlaylist. Expand and save both work on that stored playlist, so a
 * load must succeed first. Cancel intents are acted on in onStartCommand while onHandleIntent may
 * still be busy, and other components query progress through the static readStatus helpers.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1607014421_5f2b59a0ca_PlaylistManager extends IntentService {
	/**
	 * Serves as the shared-preferences file name and as the prefix for actions, broadcasts and
	 * getPrefix().
	 */
	private static final String BASE_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager";
	private static final String PREFS_NAME = BASE_NAME;
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

	private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	/**
	 * Static, so the playlist outlives single intents and service instances; load and expand
	 * replace it, expand and save read it, and other classes reach it through the static getter
	 * and setter.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy, hence volatile;
	 * each load or save replaces loader and each expansion replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so after a cancel this instance reports every
	 * later load or expand in its queue as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an intent that starts this service to load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded
		// through this intent is never reported STALE, however old its timestamp.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1607014421_5f2b59a0ca_PlaylistManager() {
		super("Audioplayer_1607014421_5f2b59a0ca_PlaylistManager");
	}

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String ACTION_PREFIX_BROADCAST = BASE_NAME + ".broadcast.";
	/**
	 * Broadcast actions sent by this service
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

	private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN until setStatus has written once; the stored value is an enum name
		// written by saveStatus, which valueOf maps back to the constant.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return BASE_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a write in progress is left to finish; in any other state a
		// loader still reading or writing is marked CANCELLED, and an active expander is cancelled
		// regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result: the cancel flag, a cancelled loader, or
					// an expander left cancelled by an earlier run all lead to CANCELLED_LOADING
					// even if pl was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							// loaded
							if (pl != null) {
								final Intent intent_ = new Intent();
								intent_.setAction(ACTION_PLAYLIST_LOADED);
								intent_.addCategory(Intent.CATEGORY_DEFAULT);

								loadedPlaylist = pl;
								intent_.putExtra(EXTRA_FILENAME, filename);
								intent_.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.a(intent_);
							}
						} else {
							// not loaded
							final Intent intent_ = new Intent();
							intent_.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, e.g. STALE from
							// the age test, NOT_FOUND for a missing file, ERROR_LOADING after an
							// IOException, or LOADING when the read failed without throwing.
							intent_.putExtra(EXTRA_STATUS, status.name());
							intent_.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.a(intent_);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist pl = loadedPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;

					// Callers must supply all four ids as string-array resources, because
					// getStringArray resolves each one and 0 is not a valid resource id.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTracktyps = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and is then turned into ERROR_SAVING by savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (!cancelled) {
						if (pl != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander keeps the loaded playlist's id, name, title,
								// author, description and image, and builds a new playlist with
								// the tracks from the resource arrays.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(resIdFiles);
									final String[] titles = resources.getStringArray(resIdTitles);
									final String[] descriptions = resources.getStringArray(resIdDescs);
									final String[] trackTypeStrings = resources.getStringArray(resIdTracktyps);

									expander.title = pl.title;
									expander.author = pl.author;
									expander.description = pl.description;
									expander.image = pl.image;

									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}

					// Checked after build, so a cancel arriving from onStartCommand during
					// addTracks is reported as CANCELLED_EXPANDING instead of an expanded
					// playlist.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent intent_ = new Intent();
							intent_.setAction(ACTION_PLAYLIST_EXPANDED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = newPlaylist;
							intent_.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.a(intent_);

						}

						// The save runs inside this same intent, so status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load or expansion left in loadedPlaylist; if there is
				// none, savePlaylist reports ERROR_SAVING.
				final Playlist pl = loadedPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(pl, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// IntentService calls onStartCommand on the main thread before queueing, so this can
			// stop work that onHandleIntent is doing for an earlier intent; the cancel intent
			// still goes to super and is ignored when handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status_) {
		// The field feeds this instance's broadcasts, and the preference copy lets readStatus in
		// other components see it; commit writes synchronously, so the value is stored before the
		// next step runs.
		status = status_;
		saveStatus(PREF_STATUS, status_);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;

		{
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					// Taken before the read, so the time the read itself takes does not add to the
					// age.
					final long nowms = System.currentTimeMillis();

					loader.read(this, filename);
					// A cancelled or failed read leaves pl null and the status at LOADING.
					if (!loader.isCancelled() && !loader.isFailed()) {
						// Example: with the one-day default of 86,400,000 ms and a timestamp 25
						// hours old, agems is 90,000,000, above the limit, so status becomes STALE
						// and null is returned; a future timestamp gives a negative age and is
						// also STALE.
						final long agems = nowms - loader.timestamp;
						if (maxAgeMillisecs > 0 && (agems < 0 || agems > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(pl);
						}
					}
				} catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException and must be caught first
					// to report NOT_FOUND rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces any reading loader, so cancel and onDestroy now act on this
			// write.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent intent_ = new Intent();
		intent_.setAction(ACTION_PLAYLIST_SAVED);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);

		intent_.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent_);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent_ = new Intent();
		intent_.setAction(ACTION_ERROR);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status name lets receivers tell an error from a cancellation; filename and
		// playlist id are added only when known.
		intent_.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent_.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent_.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.a(intent_);
	}
}
