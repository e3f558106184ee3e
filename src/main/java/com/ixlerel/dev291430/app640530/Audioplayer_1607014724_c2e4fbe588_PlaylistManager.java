/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * read from string-array resources, and saves it back, handling one queued intent at a time on the
 * IntentService worker thread. Results go out as local broadcasts. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so static helpers such
 * as isExpanding can read progress from any ContextWrapper. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save actions start from. A cancel
 * intent is intercepted in onStartCommand and flags the running file handler or expander.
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

public class Audioplayer_1607014724_c2e4fbe588_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; this value applies only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so the playlist outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.FileHandler fileHandler;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1607014724_c2e4fbe588_PlaylistManager() {
        super("Audioplayer_1607014724_c2e4fbe588_PlaylistManager");
    }

    /**
     * Builds an explicit intent to this service with a max age of 0, which loadPlaylist treats as
     * accepting a file of any age, unlike the 24-hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, rejects it as STALE when older than maxAgeMillis, and otherwise loads it,
     * marks it FRESH and hands it to AudioService. Null is returned for stale, cancelled, erroring
     * or failed loads. When the handler reports cancellation or an error after opening, the status
     * is left unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before opening so a cancel arriving during the load can flag this
        // handler.
        fileHandler = new Playlist.FileHandler();
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try {
            long now = System.currentTimeMillis();
            fileHandler.open(this, filename);
            if (!fileHandler.isCancelled() && !fileHandler.hasError()) {
                // Example: with a max age of 86400000 and a file timestamp two days old, age is
                // 172800000, which is greater than the max, so the result is STALE and null. A
                // negative age, meaning a timestamp ahead of the clock, is also treated as stale.
                long age = now - fileHandler.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileHandler.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the prefs or the key are absent. valueOf needs the stored string
     * to be a PlaylistStatus name, which holds because saveStatusPreference writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string above; the EXTRA_ keys do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607014724_c2e4fbe588_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. Success ends in SAVED plus a
     * saved broadcast, while bad arguments or an IOException fall through to ERROR_SAVING and an
     * error broadcast naming the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.FileHandler(playlist);
            try {
                fileHandler.save(this, filename);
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
     * Every status change goes both to the field, which broadcasts and onDestroy read, and to
     * SharedPreferences, which the static query methods read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; that is acceptable because setStatus is reached
                // only from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached so receivers can tell which phase failed; the
     * filename and playlist id are added only when non-null.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file handler belonging to a save in progress is left alone. Otherwise any pending or
        // running file handler and expander are flagged as cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age is 24 hours; createLoadIntent sends 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
            // A missing or empty filename fails at once, before any file handler is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading, so a cancel that arrives mid-load overrides a
            // successful result and reports CANCELLED_LOADING.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast goes out, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the handler reported an error after opening.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion so that later error broadcasts still name the
            // playlist being expanded.
            String playlistId = playlist.id;
            // Missing resource-id extras default to 0, so callers must supply all four
            // string-array ids for getStringArray to find them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion also requires the flag extra; an empty filename turns it off.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before work starts so a cancel can reach
                    // it. The built playlist keeps the source's id, title, author, image URL,
                    // description, category and owner, and adds tracks from the four parallel
                    // arrays.
                    expander = new Playlist.Expander(playlist.id, playlist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.Expander currentExpander = expander;
                    currentExpander.author = playlist.author;
                    currentExpander.imageUrl = playlist.imageUrl;
                    currentExpander.description = playlist.description;
                    currentExpander.category = playlist.category;
                    currentExpander.owner = playlist.owner;
                    expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // Checked after building, so a cancel during expansion discards the result even when
            // build succeeded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one before the broadcast. A requested
                // save runs afterwards and moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
     * which lets a cancel reach work already running on the worker thread. The cancel intent is
     * still passed to super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
            // pass.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
