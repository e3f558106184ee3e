/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on in onStartCommand, so they can stop work that is already running.
 * Load, expand and save record their PlaylistStatus both in the volatile status field and in
 * shared preferences, where the static getStatus helpers read it. Results and failures go out as
 * broadcast intents that carry filename, playlist id and status extras. A successful load or
 * expand stores its playlist in the static currentPlaylist, which a later expand or save reads, so
 * one of those (or setCurrentPlaylist) must run first.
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
 * PlaylistManager: An {@link IntentService} subclass for handling asynchronous requests in a service on a separate worker thread.
 */
public class Audioplayer_1607016103_1dd230b1cd_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service. It stays null until a load, expand or
	 * setCurrentPlaylist sets it; while null, expand reports ERROR_EXPANDING and save reports
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. This field is the status that broadcastError reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only the cancel intent sets this. Once true it stays true for this service instance, so any
	 * later load or expand it handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Outgoing broadcast actions. getPrefix() returns a constant, so these names are fixed.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Incoming request actions, matched in onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Package-visible so that receivers can read the playlist id from loaded, expanded and error
	 * broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Creates an IntentService.
	 */
	public Audioplayer_1607016103_1dd230b1cd_PlaylistManager() {
		super(Audioplayer_1607016103_1dd230b1cd_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager, so it must be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is in the middle of saving is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isLoading() || expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty filename is still passed on, so the error broadcast carries "" as its
				// filename; a null filename leaves that extra out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				} else {
					// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING by the
					// time it returns.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes priority over any playlist
					// that was read.
					if (cancelled || (loader != null && loader.isFinished() || expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else if (playlist != null) {
						if (playlist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced only on success, and before the
							// intent is passed to broadcastManager.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.a(broadcastIntent);
						}
					} else {
						// A null playlist covers stale, missing and unreadable files; the status
						// extra lets a receiver tell these apart, for example STALE from
						// NOT_FOUND.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setCurrentPlaylist cannot change the
				// playlist partway through expansion.
				final Playlist currentlyPlaying = Audioplayer_1607016103_1dd230b1cd_PlaylistManager.currentPlaylist;
				if (currentlyPlaying == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				final String playlistId = currentlyPlaying.playlistId;
				// All four ids are needed: a missing extra gives 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a filename of "" gives false whatever the flag says; a null filename
				// passes this test and uses the flag, but savePlaylist then rejects the null name
				// with ERROR_SAVING.
				final boolean savePlaylist = !"".equals(savePlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentlyPlaying.playlistId);
					return;
				} else if (currentlyPlaying != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a cancel in onStartCommand or onDestroy can
						// reach it while expand runs. The copied folder, path, source and mode
						// carry over to the built playlist.
						expander = new Playlist.PlaylistExpander(currentlyPlaying.playlistId, currentlyPlaying.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypeNames = res.getStringArray(trackTypesResId);

							expander.folder = currentlyPlaying.folder;
							expander.path = currentlyPlaying.path;
							expander.source = currentlyPlaying.source;
							expander.mode = currentlyPlaying.mode;

							playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// A cancel that arrives during expansion wins over a playlist that was built
				// anyway.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before it replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.a(broadcastIntent);
					}

					// Saving runs after the expanded broadcast and overwrites the stored EXPANDED
					// status with SAVING, then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the status to both the field and preferences, so callers must set the status before
	 * calling broadcastError, which reads the field.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	/**
	 * Null arguments are left out as extras, so a receiver checks for their presence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.a(intent);
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607016103_1dd230b1cd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With 0, the maxAgeMillis <= 0 test in loadPlaylist passes, so the file is read at any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads from preferences, so the result shows the last status written even after the service
	 * has stopped. It is UNKNOWN if no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null && prefs.contains(STATUS))
			return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return PlaylistStatus.UNKNOWN;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		// commit writes synchronously, so the status is stored before the next step runs.
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The loader is kept in the field so a cancel can mark it. Returns null for stale files, on IO
	 * failures, and when the loader reports finished or cancelled after load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		final long startTime = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loader.load(this, filename);
				Playlist playlist = null;
				if (!loader.isFinished() && !loader.isCancelled()) {
					// Example: with maxAgeMillis 1000, a file modified 500 ms before startTime is
					// FRESH and one modified 2000 ms before is STALE. A timestamp in the future
					// gives a negative age, which is STALE unless maxAgeMillis <= 0.
					final long fileAge = startTime - loader.lastModified;
					// This local boolean shadows the static currentPlaylist field.
					boolean currentPlaylist = maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis;

					if (currentPlaylist) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.setPlaylist(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (final FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, so a cancel during the write
	 * targets this loader. Success broadcasts SAVED; invalid input or an IOException broadcasts an
	 * error with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	static final String PREFS_FILE = "com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager";
	private static final String STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Gives other classes read and write access to the playlist that expand and save use.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return "com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.";
	}
}
