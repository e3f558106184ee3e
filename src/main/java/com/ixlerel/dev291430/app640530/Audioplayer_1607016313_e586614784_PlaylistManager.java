/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes a status name into private shared
 * preferences, which other components poll through readStatus and the isLoading, isExpanding and
 * isSaving helpers. A load reads a stored playlist with Playlist.PlaylistLoader and keeps it only
 * if it is young enough. An expand builds a playlist from four string-array resources with
 * Playlist.PlaylistExpander, seeded from the static currentPlaylist, and a save writes a playlist
 * back through a loader. Cancel requests are acted on in onStartCommand on the main thread, so
 * they can flag the task already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607016313_e586614784_PlaylistManager extends IntentService {
    //// CONSTANTS
    private static final String ACTION_ID = "com.ixlerel.dev291430.app640530.Audioplayer_1607016313_e586614784.PlaylistManager";

    private static final String EXTRA_ID = "com.ixlerel.dev291430.app640530.PlaylistManager";

    /**
     * Every action and broadcast name begins with ACTION_ID plus a dot, which is what
     * getActionPrefix returns so receivers can match all of them.
     */
    private static final String LOAD_ACTION = ACTION_ID + ".action.LOAD",
            EXPAND_ACTION = ACTION_ID + ".action.EXPAND",
            SAVE_ACTION = ACTION_ID + ".action.SAVE",
            CANCEL_ACTION = ACTION_ID + ".action.CANCEL",

    ERROR_BROADCAST = ACTION_ID + ".broadcast.ERROR",
            PLAYLIST_LOADED_BROADCAST = ACTION_ID + ".broadcast.PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED_BROADCAST = ACTION_ID + ".broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED_BROADCAST = ACTION_ID + ".broadcast.PLAYLIST_EXPANDED",
            PLAYLIST_SAVED_BROADCAST = ACTION_ID + ".broadcast.PLAYLIST_SAVED",

    EXTRA_FILENAME = EXTRA_ID + ".extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_ID + ".extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_ID + ".extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_ID + ".extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID + ".extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID + ".extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MS = EXTRA_ID + ".extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID + ".extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_ID + ".extra.STATUS",
            SHARED_PREFERENCES_NAME = ACTION_ID;

    //// VARIABLES
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy, which run
     * off the worker thread, can mark it CANCELLED; volatile makes that write visible across
     * threads.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the expander of the most recent expand for the same cross-thread cancellation as
     * playlistStore.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this class, so later loads and expands in the
     * same service instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name, and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and caller: broadcastLoaded and broadcastExpanded replace it, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1607016313_e586614784_PlaylistManager() {
        super("Audioplayer_1607016313_e586614784_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD_ACTION, null, context, Audioplayer_1607016313_e586614784_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return i;
    }

    public static String getActionPrefix() {
        return ACTION_ID + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored value round-trips because putStatus writes
     * the enum's name(), and valueOf would throw IllegalArgumentException on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, so during an expand both isLoading and isSaving return
        // true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must be set before any intent
        // is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why cancellation flags are set here rather than waiting in the queue; stopSelf leads to
        // onDestroy, which also cancels work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L); /* Invalid after 1 day. */
                // A null or empty filename is rejected as ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets its own FRESH, STALE, NOT_FOUND or ERROR_LOADING status; a
                    // null result is then broadcast as not loaded with that status attached.
                    final Playlist p = loadPlaylist(filename, maxAgeMs);
                    // If the loading was not cancelled...
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (p != null) {
                            broadcastLoaded(p, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        // Cancellation is checked only after the load returns, so a cancelled load
                        // still reports CANCELLED_LOADING even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once into a local, so the rest of the expand uses one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    boolean saveAfter = false;
                    final int playlistRes, titlesRes, descriptionsRes, trackTypesRes;
                    final String filename;
                    playlistRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check too; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist p = null;
                    // An earlier cancel in this instance stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel arriving
                            // during the expansion can reach it.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                final String[] playlist = resources.getStringArray(playlistRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);

                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.artist = current.artist;
                                expander.coverArt = current.coverArt;
                                expander.album = current.album;
                                expander.genre = current.genre;
                                // The four arrays are passed together and the expanded result is
                                // turned into a Playlist, with the artist, cover art, album and
                                // genre copied from the current playlist.
                                p = expander.expand(playlist, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation wins over a result: even a non-null p is dropped and reported
                    // as CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        // currentPlaylist becomes the expanded p through broadcastExpanded.
                        AudioService.onPlaylistExpanded(p);
                        broadcastExpanded(p, playlistId);

                        // Saving happens after the expanded broadcast; it overwrites EXPANDED with
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist p;
                final String filename;
                // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
                p = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; commit writes synchronously, so a readStatus
     * call right after sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String k, PlaylistStatus v) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(k, v.name());
                editor.commit();
            }
        }
    }

    /**
     * Also makes p the current playlist; the caller only passes a non-null p, so the filename and
     * id extras are always set.
     */
    private void broadcastLoaded(Playlist p, String filename) {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (p != null) {
            currentPlaylist = p;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
     */
    private void broadcastNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist p, String playlistId) {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (p != null) {
            currentPlaylist = p;
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }

        broadcaster.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(i);
    }

    /**
     * Always carries the status name; filename and playlist id are added only when given, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a running save can finish;
        // reads and other writes are marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled only while preparing or running.
        if (expander != null && (expander.isPreparing() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Example: with maxAgeMs 86,400,000 and a stored timestamp 2 hours old, ageMs is 7,200,000, so
     * the playlist is read and marked FRESH; a timestamp in the future gives a negative age and
     * STALE unless maxAgeMs is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;

        // Replaces the field so a cancel arriving during open or read reaches this loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before open, so time spent opening does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled or failed open returns null and leaves the status at LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long ageMs = now - playlistStore.timestamp;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
                        p = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException must be caught before IOException, its superclass, or it
                // would be reported as a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Only the successful write returns early; null or empty input, or an IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping p replaces the field, so cancellation and onDestroy see the
            // write in progress.
            playlistStore = new Playlist.PlaylistLoader(p);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
