/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome as an intent with a BROADCAST_* action handed to
 * broadcastManager. LOAD reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static loadedPlaylist. EXPAND and SAVE then work on that stored playlist, so they depend on an
 * earlier successful LOAD or a setLoadedPlaylist call. Each status change is written both to a
 * field and to private SharedPreferences, which lets static helpers such as isLoading read it
 * through any ContextWrapper. CANCEL is acted on in onStartCommand through volatile fields that
 * the worker checks.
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

public class Audioplayer_1607015921_0ebfe44335_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev291430.app640530.";
    private static final String PACKAGE = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335";
    public static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named PACKAGE +
     * ".PlaylistManager". putStatus and getStatus both use this name, so they must agree.
     */
    private static final String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String KEY_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/*
	 * Task Actions
	 */

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Task Broadcast Actions
     */

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /*
     * Task Broadcast Extras
     */

    public static final String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark these cancelled while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Task State
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. LOAD checks it after reading, and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist from the last successful LOAD or EXPAND is shared with
     * getLoadedPlaylist callers and later intents, and outlives this service instance within the
     * process.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1607015921_0ebfe44335_PlaylistManager() {
		super("Audioplayer_1607015921_0ebfe44335_PlaylistManager");
	}

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Intents without this extra get DEFAULT_MAX_AGE_MILLISECS instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607015921_0ebfe44335_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Writes the field, which this instance's broadcasts read, and SharedPreferences, which the
     * static getStatus readers use. Every status change goes through here so the two stay in step.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        putStatus(KEY_STATUS, status);
	}

    private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.a(i);
	}

    /**
     * The status extra carries the current field value, so callers set the failure status first. A
     * null file name or id leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(i);
	}

    /**
     * On failure it returns null with STALE, NOT_FOUND or ERROR_LOADING in status, or with status
     * left unchanged when the loader reports cancelled or an error. Only a successful read sets
     * FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasError()) {
					// a non-positive maximum age disables the staleness check
					long age = now - loader.timestamp;
					// Example: with the one-day default and a timestamp two days old, age is
					// 172800000 > 86400000, so the result is STALE and null. A timestamp in the
					// future (age < 0) counts as stale too.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(p);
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

    static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as both loading and saving (see isSaving), as an EXPAND intent works on a
     * loaded playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns already sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when no status has been stored in these preferences yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return prefs != null && prefs.contains(KEY_STATUS)
				? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
	}

    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Outside SAVING, a loader that is reading or
		// writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
		}

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent passes 0 to
                // disable the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is still reported as CANCELLED_LOADING and is not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so that later EXPAND and SAVE intents and getLoadedPlaylist
							// see this playlist.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, playlistFileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(i);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported an error
						// without throwing.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.a(i);
					}
				} else {
					// A null or empty file name is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist stored by an earlier LOAD. With none stored, it
				// fails at once with ERROR_EXPANDING and no id.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					// Captured before expansion so failure broadcasts name the playlist that was
					// being expanded.
					String playlistId = playlistToExpand.id;
					Playlist pe = null;
					Resources res = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName  = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving after expansion is allowed unless the name is the empty string. A
					// null name passes here and then makes savePlaylist report ERROR_SAVING.
					if (!"".equals(saveFileName)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						if ((res = getResources()) != null) {
							// The expander starts from the original id and title and gets
							// description, artwork, author and category copied below. The four
							// resource string arrays are what is passed to expand.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								pe = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						pe = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (pe != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// EXPANDED is set and AudioService is told before the stored playlist is
						// replaced and the optional save runs. A save then moves the status on to
						// SAVED or ERROR_SAVING.
						AudioService.playlistExpanded(pe);
						if (pe != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = pe;
							i.putExtra(EXTRA_PLAYLIST_ID, pe.id);
							broadcastManager.a(i);
						}

						if (save) {
							savePlaylist(pe, saveFileName);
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
				// SAVE writes whatever loadedPlaylist holds, and if that is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = loadedPlaylist;
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * A missing playlist or file name, or an IOException, falls through to ERROR_SAVING and an
     * error broadcast with the file name. Only a successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so onStartCommand can mark this loader cancelled during
			// the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would only see CANCEL after
            // the queued work finished. The intent still goes to super and is then ignored by
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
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
