/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. ACTION_LOAD reads a stored playlist file, checks its
 * age and parses it. ACTION_EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it, and ACTION_SAVE writes currentPlaylist to a file.
 * Every status change goes through setStatus, which also stores the status name in shared
 * preferences so the static getStatus, isLoading, isExpanding and isSaving can read it from other
 * components. ACTION_CANCEL is acted on in onStartCommand on the main thread, which raises the
 * cancelled flag and flags the loader and expander in use.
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

public class Audioplayer_1607014658_b43c7efd22_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status set, read by the broadcast helpers for EXTRA_STATUS;
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; set by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist, and used as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread while
     * the worker uses them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent. Nothing in this class clears it, so once it is set, every later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFERENCES_KEY = "com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager";  // key used to store data in android app

    public static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
    public static final String EXTRA_FILE_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    public Audioplayer_1607014658_b43c7efd22_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audioplayer_1607014658_b43c7efd22_PlaylistManager.class.getSimpleName());
    }

    /**
     * Requests a load with max age 0, which loads the file whatever its age; an intent without
     * this extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607014658_b43c7efd22_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads playlist from local storage.
     * @param filename The name of file to load playlist from
     * @param maxAgeInMillisecs the maximum age in milliseconds of locally stored file;
     *                          an older file is reported as stale. If 0, then the
     *                          locally stored file will be loaded regardless of its age.
     * @return The playlist or null if not available
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus statusBeforeReload;
            try {
                // The time is taken before the read, so the read itself does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(this, filename);
                // A cancelled or failed read leaves the playlist null; a failed read sets
                // ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = now - playlistLoader.timestamp;
                    // Example: with the one-day default of 86400000 ms, a file stamped two days
                    // earlier gives fileAge 172800000, which is over the limit, so status becomes
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is STALE as well. With a max age of 0, neither test applies.
                    if (maxAgeInMillisecs > 0 && (fileAge < 0L || fileAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.parsePlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                statusBeforeReload = PlaylistStatus.NOT_FOUND;
                setStatus(statusBeforeReload);
            } catch (IOException e) {
                e.printStackTrace();
                statusBeforeReload = PlaylistStatus.ERROR_LOADING;
                setStatus(statusBeforeReload);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored preference always hold
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are written with name() by
     * saveStatus, so valueOf maps them back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to file with filename.
     * On success a local broadcast with {@link #BROADCAST_PLAYLIST_SAVED} is sent.
     * On error a local broadcast with {@link #BROADCAST_ERROR} is sent.
     * @param playlist The playlist to save.
     * @param filename The filename of file to save playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast; with a null filename that broadcast carries no EXTRA_FILENAME.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is kept in the shared loader field, where cancel and onDestroy can see
            // it; onDestroy leaves it running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.writeFile(this, filename);
                // Success returns early; an IOException falls through to the error path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Expands playlist and returns a new one
     * @return The expanded playlist or null
     */
    private Playlist expandPlaylist(final Playlist playlist, int rawResourceFile, int rawResourceTitles, int rawResourceDescriptions, int rawResourceTrackTypes) {
        Playlist expanded = null;
        // A cancel raised before this call ends in CANCELLED_EXPANDING and an error broadcast with
        // the playlist id, and nothing is built; onHandleIntent relies on this and sends nothing
        // more.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The new playlist keeps the source's id and title, and the lines below copy its
                // description, artwork, author and genre. Its tracks come only from the four
                // resource arrays, looked up by the IDs taken from the intent.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] filesArray = resources.getStringArray(rawResourceFile);
                    String[] titlesArray = resources.getStringArray(rawResourceTitles);
                    String[] descriptionsArray = resources.getStringArray(rawResourceDescriptions);
                    String[] trackTypesArray = resources.getStringArray(rawResourceTrackTypes);
                    playlistExpander.description = playlist.description;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.author = playlist.author;
                    playlistExpander.genre = playlist.genre;
                    // If cancel() runs during this call, onHandleIntent finds the expander
                    // cancelled and reports CANCELLED_EXPANDING, whatever is returned here.
                    expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
        }
        return expanded;
    }

    /**
     * Cancels the running loader and expander.
     */
    private void cancelPlaylistWork() {
        // These calls only flag the work; the worker thread sees the flags through isCancelled()
        // in loadPlaylist and onHandleIntent.
        if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a write in progress can finish; a
        // pending or running read is cancelled. The expander is cancelled whenever it is pending
        // or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * These read the stored status, so any component with a ContextWrapper can use them without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Also true while EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request without a
                // filename reports loading for a moment.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always sets it to 0.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before any result. playlistExpander may still hold
                    // the expander from an earlier EXPAND on this instance; if that one was
                    // cancelled, this load is reported as cancelled too.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The NOT_LOADED broadcast carries the status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static currentPlaylist; with none, it ends as
                // ERROR_EXPANDING with an error broadcast that has no filename or id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Each resource ID extra defaults to 0 when absent.
                    int rawResourceFile = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    int rawResourceTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int rawResourceDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int rawResourceTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this test, so a requested save then
                    // ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // The flag is copied first so that a cancel arriving during expansion can be
                    // told apart. That cancel is found through playlistExpander.isCancelled() and
                    // reported below, while one from before was already reported by
                    // expandPlaylist.
                    boolean cancelledBeforeExpanding = cancelled;
                    Playlist expandedPlaylist = expandPlaylist(playlist, rawResourceFile, rawResourceTitles, rawResourceDescriptions, rawResourceTrackTypes);
                    if (cancelledBeforeExpanding) {
                        // expandPlaylist has already set CANCELLED_EXPANDING and broadcast the error.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, then the broadcast that
                        // makes the expanded playlist current, then the optional save, which moves
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets the final status and sends either the saved or the error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            cancelPlaylistWork();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // gets the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS holds the status at send time, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and getStatus in a receiver reads the new value.
                editor.commit();
            }
        }
    }
}
