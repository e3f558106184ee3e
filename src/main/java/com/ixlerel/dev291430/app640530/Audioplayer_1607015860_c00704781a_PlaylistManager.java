/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array resources
 * plus the metadata of the loaded one, and SAVE writes the loaded playlist to a file. Each step
 * records its progress in a volatile status field, and setStatus mirrors that field into private
 * SharedPreferences so other components can poll it through getStatus, isLoading, isSaving and
 * isExpanding. Results go out as local broadcasts, and the loaded or expanded playlist is kept in
 * a static field shared with the package. A CANCEL intent is handled in onStartCommand before it
 * is queued, flagging the running loader or expander so the worker thread can stop early.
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
 * <p>
 * PlaylistManager - loads a playlist into memory, expands it and saves it, reporting progress through local broadcasts.
 * </p>
 */
public class Audioplayer_1607015860_c00704781a_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot so the suffixes concatenate cleanly; PREFS_NAME is derived by removing that
	 * dot.
	 */
	public static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.";
	/**
	 * Extras use a shorter namespace than actions, so extra keys never equal action names.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.";
	/*package*/ static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	/*package*/ static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	/*package*/ static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	/*package*/ static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	/*package*/ static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	/*package*/ static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	/*package*/ static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String ACTION_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
	/*package*/ static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	public static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
	public static final String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
	/*package*/ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
	/*package*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	/*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
	/*package*/ static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
	private LocalBroadcastManager broadcaster;
	/**
	 * The ACTION_PREFIX namespace minus its trailing dot names the preferences file that holds the
	 * persisted status.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String PREFS_KEY_STATUS = "STATUS";
	/*package*/ static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic but well under the int limit
	 * before widening to long.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final long MAX_AGE_MILLISECONDS = MILLISECONDS_PER_DAY;
	/**
	 * loadPlaylist applies an age limit only when the value is positive, so 0 disables the
	 * staleness check.
	 */
	private static final long INFINITY_MILLISECONDS = 0;
	/**
	 * Replaced on every load and save, and read from the main thread to cancel whatever is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with other package code through
	 * the accessors below.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*package*/static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/*package*/static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1607015860_c00704781a_PlaylistManager.loadedPlaylist = playlist;
	}

	/*package*/static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1607015860_c00704781a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Intents built here pass 0 and never go stale; a LOAD intent without this extra falls
		// back to the one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITY_MILLISECONDS);
		return intent;
	}

	/*package*/static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing was stored yet; a stored name is parsed with valueOf, and
		// only saveStatus writes this key, using name().
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, DEFAULT_STATUS.name()));
		}
		return status;
	}

	/*package*/static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so a caller checking either one sees an expansion
		// as in progress.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/*package*/static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/*package*/static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1607015860_c00704781a_PlaylistManager() {
		super(Audioplayer_1607015860_c00704781a_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this instance, so none of them may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Cancel any currently running loading, unless saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					// Change loading mode to cancelled
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}
		// Cancel any currently running expanding
		if (expander != null) {
			// The expander is cancelled whatever the status is.
			if (((expander.isRunning())) || (expander.isPending())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set status
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECONDS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loadPlaylist returns: the cancelled flag, a cancelled loader
					// or a cancelled expander all produce CANCELLED_LOADING and an error
					// broadcast, and any playlist that was read is not announced.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// playlist is null after STALE, NOT_FOUND, ERROR_LOADING or a suspended
					// loader.
					if (playlist != null) {
						// Notify application
						notifyPlaylistLoaded(playlist, filename);
					} else {
						// Broadcast not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a suspended load, so receivers can
						// tell these cases apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist loaded earlier or set through setLoadedPlaylist; without
				// one the error broadcast carries neither a filename nor an id.
				final Playlist playlist = getLoadedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get playlist id
				final String playlistId = playlist.id;

				// Get extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four resource ids are needed: a missing extra becomes 0, which
				// getStringArray cannot resolve.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A null filename passes the empty-string test, so with the flag set a save is
				// still attempted and savePlaylist records ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Optional save after expanding flag
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Try to expand the loaded playlist
				Playlist expandedPlaylist = null;
				// This flag is set only by CANCEL in onStartCommand and is not reset in this
				// class, so it refuses every later expand for this service instance.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Get expander object
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// Expand into self
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during addTracks or build is caught here, and the built
				// result is discarded.
				if ((expander != null) && ((expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// EXPANDED is set before AudioService receives the playlist and before it
					// replaces the static loaded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Replace in-app binary reference of _this_ object anyway
					notifyPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Check if we need to save the expanded playlist as well
				if (saveAfterExpanding) {
					// Save this playlist to specified file under a dir
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Set status
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save this playlist to specified filename under a dir
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent reaches the worker queue, so a cancel can act
		// while onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loading and/or expanding
				if (loader != null) {
					// Change loading mode to cancelled
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation unless the status is
				// SAVING.
				stopSelf();
			}
		}
		// CANCEL is still queued and later reaches onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads the playlist from the given file; a non-positive max age means no age limit
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Load it
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of loading, not its end. Example: with a one-day
				// limit of 86,400,000 and a file timestamp two days old, the age is 172,800,000,
				// which exceeds the limit, so the status becomes STALE and null is returned.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled or suspended no status is set here, so LOADING
				// remains and null is returned.
				if (!(loader.isCancelled()) && !(loader.isSuspended())) {
					long ageMilliseconds = startTime - loader.timestamp;
					if ((maxAgeMilliseconds > 0)
							&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets the saving loader, while
			// onDestroy leaves it alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					result = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Any IOException leaves result false, which produces ERROR_SAVING and an error broadcast
		// with the filename.
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Notify changes
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * Each change goes to the field and to preferences, so status is visible to other components
	 * through getStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// Shared prefs
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step of
				// the worker thread runs; its boolean result is ignored.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, and the filename and id are added only when not
		// null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getLoadedPlaylist as soon as it is
			// notified gets the expanded playlist.
			setLoadedPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast for the same reason, so receivers read the new playlist.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

}
