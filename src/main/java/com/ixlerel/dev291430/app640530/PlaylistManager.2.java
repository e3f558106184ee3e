/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a file, checks its age and puts the
 * result in the static sharedPlaylist. An EXPAND rebuilds that shared playlist from four
 * string-array resources and may then save it. A SAVE writes the shared playlist to a file. Each
 * status change is also written to shared preferences, which readStatus and the is* helpers read.
 * A CANCEL is caught in onStartCommand, before queueing, so it can reach work that is already
 * running.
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

public class PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings all begin with the prefix returned by getActionPrefix, while
     * the extra keys use a shorter prefix without the Audioplayer segment.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PACKAGE_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager";
    /**
     * Static, so a playlist loaded by one intent is still there for a later EXPAND or SAVE, and
     * for other classes through getSharedPlaylist, even after this service instance is destroyed.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. It is never
     * reset, so once set it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel whichever
     * loader or expander is in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrored to shared preferences by setStatus; the in-memory copy is the one put into
     * broadcast extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("Audioplayer_1607014968_08c6e28712_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough; otherwise
     * returns null. In that case the status is STALE, NOT_FOUND or ERROR_LOADING, or it stays at
     * the caller's LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus playlistStatus;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward its age.
            long curTimeMillisecs = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // Example: a file stamped 1,000 ms before now with a max age of 86,400,000 is
            // accepted. A timestamp in the future gives a negative age and is rejected as STALE,
            // unless the max age is 0 or less.
            long ageMillisecs = curTimeMillisecs - this.loader.timestamp;
            if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                Playlist loadedPlaylist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e2) {
            e2.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return null;
    }

    /**
     * A null playlist or a null or empty filename fails before any file work. Otherwise the
     * playlist is written through a PlaylistLoader that wraps it, and the result is reported with
     * either PLAYLIST_SAVED or an ERROR broadcast whose status is ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field makes the save the target of cancellation. onDestroy leaves
        // it alone while the status is SAVING, but a CANCEL in onStartCommand still sets its state
        // to CANCELLED.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service stops; it marks any loader or expander that is still pending or
     * running as cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so callers polling isLoading
                // see the request as in progress at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 86,400,000 ms (24 hours); createLoadIntent
                // passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns and takes priority over its
                // result. A playlist loaded just before a CANCEL is therefore discarded and
                // reported as CANCELLED_LOADING.
                boolean interruptedLoading = this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled());
                if (interruptedLoading) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced only on success, so a stale or failed load
                    // leaves the previous one for later EXPAND or SAVE intents.
                    sharedPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // Covers stale, missing, unreadable and failed loads. EXTRA_STATUS carries the
                    // status name, such as STALE or NOT_FOUND, so receivers can tell these cases
                    // apart; a loader that reported failure leaves the status at LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist left by an earlier LOAD or setSharedPlaylist.
                // With none, it fails with ERROR_EXPANDING and sends neither a filename nor an id.
                Playlist playlistToExpand = sharedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The id is captured first so that error broadcasts can name the playlist even
                // when expansion produces nothing.
                String activePlaylistId = playlistToExpand.id;
                // The four extras name string-array resources, which are read in full and passed
                // to expand in this order: files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveToFile = false;
                // A save needs both the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveToFile = true;
                }
                Playlist playlist = null;
                // A CANCEL that arrived before this intent was handled ends it here with
                // CANCELLED_EXPANDING and the source playlist's id.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source playlist's id and name and copies its
                        // options, source, settings and extras.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.options = playlistToExpand.options;
                            playlistExpander.source = playlistToExpand.source;
                            playlistExpander.settings = playlistToExpand.settings;
                            playlistExpander.extras = playlistToExpand.extras;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion is reported even if build returned a playlist, and the
                // shared playlist is then left unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, activePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // On success, AudioService is told first, then the shared playlist is replaced
                    // and PLAYLIST_EXPANDED is broadcast with its id. Only then does the optional
                    // save run, so the file receives the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        sharedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveToFile) {
                        savePlaylist(playlist, saveToFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, activePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist is shared at the time, the last one loaded or
                // expanded. With none, savePlaylist fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Reports a finished save, naming the file that was written.
     */
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops running work before it reaches the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Once set, each later LOAD and EXPAND handled by this instance is reported as
            // cancelled; SAVE does not check this flag.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The intent is still handed to IntentService for queueing; a CANCEL that reaches
        // onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each failure path uses this one ERROR broadcast. The filename and playlist id are added only
     * when non-null, and the current status name tells receivers which failure happened.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Each change is written through to shared preferences with commit, which writes
     * synchronously, so readStatus elsewhere sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatusPref("STATUS", status);
    }

    private void storeStatusPref(String key, PlaylistStatus value) {
        // Mode 0 is MODE_PRIVATE; the file name is PACKAGE_NAME, the same file readStatus opens.
        SharedPreferences sp = getSharedPreferences(PACKAGE_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is mapped
     * back with valueOf. The stored value outlives the service, so these helpers report the most
     * recent status, not necessarily work that is running now.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, 0);
        if (sp == null || !sp.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string, so callers can build or match
     * those names from it; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.";
    }
}
