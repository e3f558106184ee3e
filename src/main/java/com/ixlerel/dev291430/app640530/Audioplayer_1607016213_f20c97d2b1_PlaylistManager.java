/*
 * Loads a playlist file, expands the loaded playlist with tracks from string-array resources, and
 * saves a playlist to a file, reporting each outcome through local broadcasts. Load, expand and
 * save run one intent at a time on the IntentService worker thread in onHandleIntent.
 * ACTION_CANCEL is acted on earlier, in onStartCommand on the main thread, so it can flag a loader
 * or expander that is still running; the volatile fields carry that signal between the two
 * threads. The static loadedPlaylist is shared by all three actions: expand and save work on
 * whatever a load, an expand or setLoadedPlaylist last stored there. Every status change is also
 * written to private SharedPreferences, so other components can query it with getStatus.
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
 * A subclass of {@link IntentService} used to load, expand and save playlists.
 */
public class Audioplayer_1607016213_f20c97d2b1_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on, except CANCEL, which takes effect in
     * onStartCommand while another intent may still be in progress.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.action.CANCEL";

    /**
     * Actions of the replies sent through the local broadcast manager; each reply has
     * CATEGORY_DEFAULT added, and NOT_LOADED and ERROR also carry the current status name under
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";

    /**
     * Used only when a load intent carries no max-age extra: 24 * 3600 * 1000 = 86,400,000 ms,
     * which still fits in an int, so the product does not overflow before widening.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; //24 hours

    /**
     * setStatus stores under this key, and getStatus reads the same literal "STATUS", so the two
     * must stay equal.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Must match the file name used by saveStatus and getStatus, or readers of this name would see
     * no status.
     */
    public static String getPrefsName() {
        return "com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager";
    }

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared on this instance, so a later load reports
     * CANCELLED_LOADING and a later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; EXPAND and SAVE read it, and other components
     * reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load the given playlist file
     * without checking its age.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607016213_f20c97d2b1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist compares the file's age only when this value is greater than zero, so 0
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1607016213_f20c97d2b1_PlaylistManager() {
        super("Audioplayer_1607016213_f20c97d2b1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every reply is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // is still running; the cancel intent is still passed to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf without a start id stops the service even if intents are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any check, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // With no filename the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, through any of three
                    // flags; the expander flag can come from an earlier EXPAND handled by this
                    // same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure after
                        // opening.
                        Intent nonloaded = new Intent();
                        nonloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        nonloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        nonloaded.putExtra(EXTRA_STATUS, status.name());
                        nonloaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(nonloaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the last loaded playlist; with none there is nothing to
                // expand, so the error carries neither a filename nor an id.
                Playlist streams = loadedPlaylist;
                if (streams == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String id = streams.id;
                Resources res = null;
                // All four resource ids must be supplied: a missing extra defaults to 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String dstFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag plus a filename that is not empty; a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(dstFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, streams.id);
                    return;
                } else if (streams != null && (res = getResources()) != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while
                    // addTracks runs; the four arrays are passed together, and the header metadata
                    // is copied from the loaded playlist.
                    this.expander = new Playlist.PlaylistExpander(streams.id, streams.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.title = streams.title;
                        this.expander.author = streams.author;
                        this.expander.description = streams.description;
                        this.expander.image = streams.image;
                        playlist = this.expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
                // Cancellation is checked before the result, so a playlist built after a cancel is
                // discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // broadcast
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (saveAfterExpanding) {
                        // The save runs synchronously on the same worker thread, so status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, dstFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever loadedPlaylist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    /**
     * Opens the file, returns null if the loader was cancelled or failed, rejects a stale file,
     * and only then reads it. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
     * before now, the age exceeds the limit and the result is STALE and null. A negative age, from
     * a timestamp in the future, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request and not
                // from the end of open.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Status stays LOADING here; onHandleIntent tells a cancel apart through
                // loader.isCancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An error broadcast here carries only the filename, and only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means onStartCommand and onDestroy act on this save rather
        // than on an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * The field and the stored copy change together; commit writes synchronously, so getStatus in
     * another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {

                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Only a pending or running expander is cancelled; a finished one is left as is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always attached; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.ixlerel.dev291430.app640530.Audioplayer_1607016213_f20c97d2b1.PlaylistManager", MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored value is expected to be a
        // PlaylistStatus name, as setStatus writes, since valueOf rejects any other string.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, as is isSaving, because an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1607016213_f20c97d2b1_PlaylistManager.loadedPlaylist = playlist;
    }
}
