/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome by local broadcast with a filename, playlist id or status name. Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, so static helpers
 * such as readStatus and isLoadingOrExpanding let other components check progress without a
 * reference to the service. The loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come first. A CANCEL is handled on the main
 * thread in onStartCommand, which flags the running loader or expander before the queued intent
 * reaches onHandleIntent.
 */
package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607015444_f1ee216188_PlaylistManager extends IntentService {

    /**
     * Every action name and every broadcast name starts with this prefix, and getActionPrefix
     * returns it.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev291430.app640530.Audioplayer_1607015444_f1ee216188.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Broadcast names extend ACTION_BASE, so receivers can match them by the same prefix.
     */
    public static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    /**
     * Extras use a different prefix from actions, so their names cannot be built from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "com.ixlerel.dev291430.app640530.PlaylistManager.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015444_f1ee216188.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why it is volatile; LOAD and SAVE each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * EXPAND and SAVE use whatever the last LOAD, EXPAND or setCurrentPlaylist stored.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and never cleared, so every later LOAD or EXPAND handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1607015444_f1ee216188_PlaylistManager() {
        // The string names the worker thread.
        super("Audioplayer_1607015444_f1ee216188_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607015444_f1ee216188_PlaylistManager.class);
        intent.putExtra(Audioplayer_1607015444_f1ee216188_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1607015444_f1ee216188_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null with the reason left in status, or a playlist with status FRESH, which is then
     * also handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // The time is taken before loading, so the age computed below does not include the
            // time the load takes.
            long nowMillis = System.currentTimeMillis();

            loader.load(Audioplayer_1607015444_f1ee216188_PlaylistManager.this, filename);
            // On cancel this returns null without changing status. The caller's own cancellation
            // check decides what gets broadcast. A loader error sets ERROR_LOADING and returns null.
            if (loader.isCancelled()) return playlist;
            if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long loadedAgeMillis = nowMillis - loader.timestampMillis;
            // Example: a max age of 86400000 and a file stamped 90000000 ms ago give an age of
            // 90000000, which is above the limit, so STALE. A timestamp in the future gives a
            // negative age and is also STALE. A max age of 0 or less accepts any age.
            if (maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(Audioplayer_1607015444_f1ee216188_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);

            // Also initialize the playlist for the AudioService while we're at it.
            AudioService.initPlaylist(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // reported as NOT_FOUND and not as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the stored status from any context and returns UNKNOWN when none is stored. The stored
     * string must be a PlaylistStatus constant name, because valueOf throws for any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audioplayer_1607015444_f1ee216188_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1607015444_f1ee216188_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) { // error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // SAVING is set before writing, so onDestroy leaves the loader alone while the file is
        // written.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try { // save the playlist
            loader.save(Audioplayer_1607015444_f1ee216188_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; broadcastError reads the field, so status must
     * be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // broadcast that playlist was saved
        Intent intentSaved = new Intent();
        intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentSaved.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intentSaved);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intentError.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intentError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intentError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onHandleIntent, which sends every broadcast, runs only after
        // onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If needed, cancel pending work
        if (status != PlaylistStatus.SAVING) { // but not if saving
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can pass a null intent when it restarts the service.
        if (intent == null) return;

        // Get action and extras from the received Intent
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age defaults to 86400000 ms, which is 24 hours; createLoadIntent
            // always passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If cancelled, set status to cancelled and broadcast an error instead of the playlist
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcast that playlist was loaded
                    if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist get it.
                        currentPlaylist = playlist;

                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(Audioplayer_1607015444_f1ee216188_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentLoaded);
                    }
                } else {
                    // broadcast that playlist was *not* loaded
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intentNotLoaded);
                }
            } else { // error
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on the static current playlist; without a prior LOAD or setCurrentPlaylist
            // this ends in ERROR_EXPANDING.
            final Playlist playlistOriginal = currentPlaylist;
            if (playlistOriginal == null) { // error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Playlist playlistExpanded;
            final String playlistID = playlistOriginal.id;
            // A missing resource id defaults to 0, so callers must pass all four string-array ids
            // for getStringArray to find them.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with the flag true, filename "list" saves and "" does not. With no filename
            // extra, null is not equal to "", so a save is attempted and savePlaylist ends in
            // ERROR_SAVING.
            final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistOriginal.id);
                playlistExpanded = null;
                return;
            } else if (playlistOriginal != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the id, title and metadata of the original, so the
                    // expanded playlist keeps them while its tracks come from the four arrays.
                    expander = new Playlist.PlaylistExpander(playlistOriginal.id, playlistOriginal.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        expander.description = playlistOriginal.description;
                        expander.imageUrl = playlistOriginal.imageUrl;
                        expander.author = playlistOriginal.author;
                        expander.website = playlistOriginal.website;
                        playlistExpanded = expander.expand(files, titles, descriptions, track_types).toPlaylist();
                    } else {
                        playlistExpanded = null;
                    }
                } else {
                    playlistExpanded = null;
                }
            } else {
                playlistExpanded = null;
            }

            // If cancelled, set status to cancelled and stop here, don't broadcast any playlist
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            } else if (playlistExpanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Also update the playlist for the AudioService while we're at it.
                AudioService.updatePlaylist(playlistExpanded);

                // broadcast that playlist was expanded
                if (playlistExpanded != null) {
                    Intent intentExpanded = new Intent();
                    intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is replaced before the broadcast and before the optional save,
                    // which writes this expanded playlist.
                    currentPlaylist = playlistExpanded;

                    intentExpanded.putExtra(Audioplayer_1607015444_f1ee216188_PlaylistManager.EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    broadcaster.sendBroadcast(intentExpanded);
                }
                // If the expander task also needs to save the expanded playlist...
                if (save_after_expanding) {
                    // The save runs in the same worker call, so status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlistExpanded, filename);
                }
            } else { // error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and set again inside savePlaylist once its inputs pass the check.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // noop, cancellation already handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * work already running instead of waiting behind it.
     */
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
                // stopSelf without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches the no-op branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
