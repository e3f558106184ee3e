/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled on
 * one worker thread, one after another. Each step records a PlaylistStatus in a volatile field and
 * in SharedPreferences, which lets the static isX helpers report progress without a service
 * instance. Results go out as local broadcasts. Expand and save both work from the static
 * currentPlaylist, so a load (or setCurrentPlaylist) must come first. Cancel requests act in
 * onStartCommand on the main thread by flagging the loader, expander and cancelled field, which
 * the worker checks after each stage.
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

public class Audioplayer_1607014320_6390f4ab32_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager";
	private static final String PLS_PARAM_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";

	private static final String ACTION_LOAD_PLS = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLS = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLS = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PARAM_MAX_AGE_MILLIS = PLS_PARAM_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PARAM_FILENAME = PLS_PARAM_PREFIX + "FILENAME";
	static final String PARAM_FILES_RES_ID = PLS_PARAM_PREFIX + "FILES_RES_ID";
	static final String PARAM_TITLES_RES_ID = PLS_PARAM_PREFIX + "TITLES_RES_ID";
	static final String PARAM_DESCRIPTIONS_RES_ID = PLS_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String PARAM_TRACK_TYPES_RES_ID = PLS_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	static final String PARAM_SAVE_AFTER_EXPANDING = PLS_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BCAST_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	static final String PLAYLIST_ID = PLS_PARAM_PREFIX + "PLAYLIST_ID";
	static final String STATUS = PLS_PARAM_PREFIX + "STATUS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and the static accessors. A successful load or expand replaces it,
	 * as does setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class, so every
	 * later intent this instance handles sees it.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1607014320_6390f4ab32_PlaylistManager() {
		super("Audioplayer_1607014320_6390f4ab32_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check because loadPlaylist tests age
	 * only when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLS, null, context, Audioplayer_1607014320_6390f4ab32_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is missing, stale, unreadable, or the
	 * loader ends cancelled or busy. In those last two cases no status is set here, so it stays at
	 * whatever the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long startedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isBusy()) {
					// Age of the saved data, measured from its loadedAt stamp. With maxAgeMillis
					// 60000, an age of 90000 is over the limit and gives STALE; a negative age
					// also counts as stale.
					final long duration = startedAt - loader.loadedAt;
					if (maxAgeMillis > 0 && (duration < 0 || duration > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf needs the stored text to be an exact
	 * constant name, which putStoredStatus supplies through name().
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING with an error broadcast, the same end as an IOException. Only success returns
	 * early, after SAVED and its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets cancel and onDestroy reach this save. onDestroy,
			// however, leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Writes memory and preferences together, so in-process checks and the static helpers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStoredStatus(KEY_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		final Intent result = new Intent();
		result.setAction(BCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}

	private void putStoredStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is already persisted before
				// the caller goes on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell which stage failed;
	 * filename and id are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
        if (filename != null) {
		    intent.putExtra(PARAM_FILENAME, filename);
        }
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, so a status left at LOADING or EXPANDING stays reported until
	 * the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent runs, because every broadcast path depends on
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still loading or saving is marked cancelled, except when the status is SAVING.
		// A running or pending expander is cancelled too.
		if ((status != PlaylistStatus.SAVING && loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLS.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// When the extra is absent the default is 86400000 ms, which is 24 hours;
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLIS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist plsel = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the service flag, the loader or the expander. Any
                    // of them turns the outcome into CANCELLED_LOADING, even if a playlist was
                    // built.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (plsel != null) {
                            if (plsel != null) {
                                final Intent result = new Intent();
                                result.setAction(BCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = plsel;
                                result.putExtra(PARAM_FILENAME, filename);
                                result.putExtra(PLAYLIST_ID, plsel.id);
                                broadcaster.sendBroadcast(result);
                            }
                        } else {
                            // Carries the status loadPlaylist left behind, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent result = new Intent();
                            result.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(STATUS, status.name());
                            result.putExtra(PARAM_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
			} else if (ACTION_EXPAND_PLS.equals(action)) {
				Playlist plsel = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the base
				// partway through the expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Callers must supply all four string-array resource IDs, because each one is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename still passes this check; in that case savePlaylist later
					// reports ERROR_SAVING.
					final boolean allowAddTracks = !"".equals(filename)
							&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes its base folder, folder name, file prefix and
							// extension from the base playlist, so new tracks share its file
							// layout.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] extraFiles = resources.getStringArray(filesResId);
								final String[] extraTitles = resources.getStringArray(titlesResId);
								final String[] extraDescriptions = resources.getStringArray(descriptionsResId);
								final String[] extraTrackTypes = resources.getStringArray(trackTypesResId);
								expander.baseFolder = basePlaylist.baseFolder;
								expander.folderName = basePlaylist.folderName;
								expander.fileNamePrefix = basePlaylist.fileNamePrefix;
								expander.extension = basePlaylist.extension;
								plsel = expander.withResources(extraFiles, extraTitles, extraDescriptions,
										extraTrackTypes).build();
							}
						}
					}
					// If the expander was cancelled, that takes precedence over a playlist it did
					// build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (plsel != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(plsel);
						if (plsel != null) {
							final Intent result = new Intent();
							result.setAction(BCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = plsel;
							result.putExtra(PLAYLIST_ID, plsel.id);
							broadcaster.sendBroadcast(result);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast first and then either SAVED or an error.
						if (allowAddTracks) {
							savePlaylist(plsel, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE_PLS.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are rejected.
				setStatus(PlaylistStatus.SAVING);
				final Playlist plsel = currentPlaylist;
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(plsel, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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

}
