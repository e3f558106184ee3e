/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * isLoading/isExpanding/isSaving/readStatus helpers can report progress without a service
 * instance. The current playlist lives in a static field: load and expand replace it, and save
 * writes it out. Outcomes are sent as local broadcasts carrying the filename, the playlist id or
 * the status name. A cancel intent is handled in onStartCommand on the main thread and sets flags
 * that the worker checks once loading or expanding returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1607016046_07b2b167c3_PlaylistManager extends IntentService {
    /**
     * Loader and expander are created on the worker thread but cancelled from onStartCommand and
     * onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and callers can read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so later load or expand intents handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcast;

    /** The actions this service can handle. */
    private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.";
    /**
     * Compared with equals against the intent action in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** The extra parameters supplied to the supported actions. */
    public static final String EXTRA_PARAM_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, so only createLoadIntent sets it, and it sets 0; a load intent without it falls
     * back to EXPIRATION_TIME_MILLISECS.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";

    /** The actions this service can broadcast. */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /** Indicates that the playlist has been loaded. */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist and without cancellation; its status extra is
     * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported failure.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** Indicates that the playlist has been saved. */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Indicates that the playlist has been expanded. */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /** Indicates that an error has occurred. */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /** Used to store the status in SharedPreferences. */
    private static final String SHARED_KEY = "com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager";
    /**
     * Key inside the SHARED_KEY preferences file; setStatus is the only writer shown.
     */
    private static final String SHARED_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms per hour, times 24L = 86,400,000 ms.
     */
    static final long EXPIRATION_TIME_MILLISECS = 1000 * 60 * 60 * 24L; // 1 day

    /**
     * Tells whether there is a playlist being loaded or expanded.
     *
     * @param context the context used to retrieve the SharedPreferences.
     *
     * @return true if loading, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here, and isSaving counts it too, so during expansion both
        // helpers return true.
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether there is a playlist being expanded.
     *
     * @param context the context used to retrieve the SharedPreferences.
     *
     * @return true if expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without binding to the
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether there is a playlist being saved or expanded.
     *
     * @param context the context used to retrieve the SharedPreferences.
     *
     * @return true if saving, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING is included because an expand intent may end by saving.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the playlist status.
     *
     * @param context the context used to retrieve the SharedPreferences.
     *
     * @return the current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_STATUS)) {
            // Only enum names are persisted by persistStatus, so the stored string maps back
            // through valueOf.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent for the "load playlist" action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service class, with ACTION_LOAD as its action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607016046_07b2b167c3_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // 0 disables the age check
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the current playlist.
     *
     * @return the {@link Playlist} or null if there isn't one loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the {@link Playlist} to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Called from the worker thread after a successful load or expand, and open to other
        // callers of this package.
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1607016046_07b2b167c3_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1607016046_07b2b167c3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onHandleIntent and the broadcast helpers run only after onCreate.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't interrupt playlist saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by writing its state field directly, unlike the expander,
            // which has a cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so even an empty filename leaves a persisted
                // status that ERROR_LOADING then replaces.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, EXPIRATION_TIME_MILLISECS);
                // A null or empty name fails at once; with null, the error broadcast carries no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can come from the flag, the loader's own state or an expander left over
                // from an earlier expand in this instance; any one of them turns the result into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why no playlist came back, since
                    // loadPlaylist returns null for stale, missing, failed and unreadable files.
                    i.putExtra(EXTRA_PARAM_STATUS, status.name());
                    i.putExtra(EXTRA_PARAM_FILENAME, filename);
                    localBroadcast.sendBroadcast(i);
                    return;
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before sending, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_PARAM_FILENAME, filename);
                        i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        localBroadcast.sendBroadcast(i);
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // The id is captured before expansion so the cancel and error broadcasts below can
                // name the playlist.
                final String currentPlaylistId = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Every id defaults to 0 when absent, and Resources.getStringArray throws
                // NotFoundException for an id that doesn't exist, so callers must supply all four.
                final int filenamesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saving follows only when the flag is true and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel received before this intent started stops the job before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander is stored in the field for each job, so onStartCommand or
                        // onDestroy can cancel it while addTracks is running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filenamesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps the same id, name, description, cover art, author and
                            // category.
                            expander.description = playlist.description;
                            expander.coverArt = playlist.coverArt;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that lands during expansion wins over a built
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set before AudioService is told and before the broadcast, so
                    // status queries made by receivers already see it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcast.sendBroadcast(i);
                    }
                    // Saving after expansion sends its own SAVED or ERROR broadcast after the
                    // EXPANDED one, and leaves status at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers the case where it
                // bails out at once with no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in #onStartCommand
            }
        }
    }

    /**
     * Returns the playlist or null, leaving a status that explains a null: STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long millisAgo;
            try {
                // The playlist's age is measured from the instant before the file is read.
                long currentTimeMillis = System.currentTimeMillis();
                loader.readFile(this, filename);
                // No status is set here; onHandleIntent tells a cancel from a failure by checking
                // the loader and the flag.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Skip playlists older than the allowed maximum age.
                millisAgo = currentTimeMillis - loader.timestamp;
                // A maximum of 0 or less turns off the age check entirely.
                if (maxAgeMillis > 0 && (millisAgo < 0 || millisAgo > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome, not an error, so nothing is logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful write returns early; any other path, including a null playlist or an empty
     * filename, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer, and the SAVING status stops onDestroy from
            // cancelling it mid-write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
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

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        localBroadcast.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set the failure status first and the
        // broadcast carries it.
        i.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Sets the playlist status.
     *
     * @param s the playlist status.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // setStatus returns.
        persistStatus(SHARED_STATUS, s);
    }

    /**
     * Saves the current status to shared preferences.
     *
     * @param key    the shared preferences key.
     * @param status the playlist status.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with an earlier job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // tell the loader to stop
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // tell the expander to stop
                    expander.cancel();
                }
                // stop the service right away instead of waiting for the pending commands
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, where the
        // cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
