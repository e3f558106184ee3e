/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued Intent
 * at a time, and reports each outcome by handing BROADCAST_* Intents to the LocalBroadcastManager.
 * The action of the incoming Intent picks the job in onHandleIntent: load reads a file through
 * Playlist.PlaylistLoader, expand rebuilds the static loadedPlaylist with tracks taken from
 * string-array resources, and save writes loadedPlaylist back to a file. Progress is kept as a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus and is* helpers can query it without a service instance. Expand and save start from
 * loadedPlaylist, so they need a successful load first; a cancel Intent is acted on at once in
 * onStartCommand.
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

public class Audioplayer_1607015493_83cd8fd885_PlaylistManager extends IntentService
{
    /**
     * PREFIX namespaces actions and broadcasts, while EXTRA_PREFIX is a separate, shorter
     * namespace used for the extra keys, so senders must use these constants rather than rebuild
     * the strings.
     */
    private final static String PREFIX
        = "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.";
    private final static String EXTRA_PREFIX
        = "com.ixlerel.dev291430.app640530.PlaylistManager.";
    public static final String SHARED_PREFERENCES
        = "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager";
    private static final String ACTION_LOAD
        = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
        = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
        = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
        = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS            = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * STATUS is the key inside the SHARED_PREFERENCES file, holding a PlaylistStatus name; it is
     * not an Intent extra key.
     */
    public static final String STATUS                  = "STATUS";
    public static final String BROADCAST_LOADED        = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED    = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED      = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED         = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR         = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * loader and expander hold the job in progress so that onStartCommand on the main thread and
     * onDestroy can cancel it while onHandleIntent runs on the worker; volatile makes those writes
     * visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus  status        = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel Intent and never reset here, so every later load or expand handled by
     * the same service instance reports itself as cancelled.
     */
    private volatile boolean         cancelled;
    private          LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance and is what later expand and save
     * Intents work on.
     */
    private static   Playlist              loadedPlaylist;

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(SHARED_PREFERENCES,
                                                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            status =
                PlaylistStatus.valueOf(prefs.getString(STATUS,
                                                       PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audioplayer_1607015493_83cd8fd885_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any
     * ContextWrapper can ask without a bound service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any file age is accepted;
     * an Intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1607015493_83cd8fd885_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1607015493_83cd8fd885_PlaylistManager()
    {
        super("Audioplayer_1607015493_83cd8fd885_PlaylistManager");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Every helper that hands off a broadcast uses broadcastManager, so onCreate must have run
        // first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A loader that is mid-write is left alone while the status is SAVING so that a save can
        // finish; other active reads or writes are marked CANCELLED, and a started or running
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status)
    {
        // The status is written to the field and to preferences together; commit() is synchronous,
        // so a readStatus call made right after sees the new value.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
            getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.a(intent);
    }

    /**
     * The current status name is attached so receivers can tell which job failed and how; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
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

        broadcastManager.a(intent);
    }

    /**
     * Returns null after a cancelled or failed open, a stale file, a missing file or an I/O error;
     * every case except the failed open also sets its own status, and a failed open leaves the
     * status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long currentMilliSecs = System.currentTimeMillis();

                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Example: a timestamp of 1000 read at 5000 gives an age of 4000, which is stale
                // for a max age of 3000; a negative age (a timestamp in the future) is also
                // treated as stale.
                long ageMilliSecs = currentMilliSecs - loader.timestamp;

                if (maxAgeMilliSecs > 0L) {
                    if (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist; // Returned playlist always null
                    }
                }
                // AudioService is told about the new playlist here, before onHandleIntent stores
                // it and builds BROADCAST_LOADED.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and no writer is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write starts so that onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread as soon as an Intent arrives, so a cancel reaches a job already
     * running on the worker; super still queues the Intent, which then reaches the empty cancel
     * branch of onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
            // 86400000 ms is 24 hours; it is used when a load Intent has no
            // EXTRA_MAX_AGE_MILLISECS.
            long maxAgeMilliSecs = 86400000L;
            Playlist playlist = null;
            String playlistId;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Even a successful load is reported as CANCELLED_LOADING if a cancel arrived
                // while it ran, and the playlist is then not stored.
                if (cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or LOADING left
                // over after a failed open.
                if (playlist == null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.a(intent);
                    return;
                } else {
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast is built, so a receiver that
                        // calls getLoadedPlaylist gets the new one.
                        setLoadedPlaylist(playlist);

                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                        broadcastManager.a(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the last loaded or expanded playlist; without one it fails at
                // once with ERROR_EXPANDING.
                playlist = getLoadedPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // All four resource IDs fall back to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, which is not caught
                // here, so callers must supply all four.
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving, but a null one does not, because
                // "".equals(null) is false; with the flag set, savePlaylist then gets null and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander constructor takes only the id and title, so the other
                            // header fields are copied over by hand.
                            expander.creator = playlist.creator;
                            expander.info =
                                playlist.info;
                            expander.annotation =
                                playlist.annotation;
                            expander.image =
                                playlist.image;
                            expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else { // playlist == null
                    expandedPlaylist = null;
                }

                // A cancel that arrives while the tracks are being built overrides the result,
                // even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService is told about the expanded playlist before the local broadcast is
                // built.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                } else { // expandedPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing loadedPlaylist means a later ACTION_SAVE writes the expanded
                    // playlist, not the one first loaded.
                    setLoadedPlaylist(expandedPlaylist);

                    intent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);

                    broadcastManager.a(intent);
                }

                // The save runs in the same worker call, so the status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING, and BROADCAST_EXPANDED is built before the save
                // result.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
}
