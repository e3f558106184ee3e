/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Every status change goes both to a volatile
 * field and to private SharedPreferences, so other components can poll it through isLoading,
 * isExpanding and isSaving. A loaded or expanded playlist is first handed to AudioService, then
 * stored in the static current playlist just before its broadcast goes out. Cancel requests are
 * acted on in onStartCommand on the main thread, where they flag the running loader or expander
 * while the worker is still busy.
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
    private static final String PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014819_b49132eeeb.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014819_b49132eeeb.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences key under which writeStatus stores and readStatus reads the status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1607014819_b49132eeeb_PlaylistManager");
    }

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the process;
     * the loaded and expanded broadcasts set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent on the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so once true every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old it is; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Readers in other components see the same value as the field; commit writes synchronously
        // on the calling thread, so the status is stored before any broadcast that follows.
        writeStatus(STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once with ERROR_LOADING; a null name is left out
            // of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; if open leaves
            // the loader failed, status stays LOADING and that is what the not-loaded broadcast
            // carries.
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // The service-wide flag is checked first, then the loader's and expander's own
            // cancelled states, since onStartCommand may have set either while loading ran.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ((loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on the playlist that is already current, so a load or expand must
            // have set one first.
            final Playlist existingPlaylist = getCurrentPlaylist();
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = existingPlaylist.id;
            // All four ids default to 0; callers must supply real string-array ids, as
            // getStringArray is called on each.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than the empty string, but a null
            // filename still passes. Example: a null filename with the flag true gives save true,
            // so savePlaylist sets ERROR_SAVING and sends an error after the expanded broadcast.
            final boolean save = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist p = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (existingPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander is published in the field before tracks are added, so a cancel
                    // arriving meanwhile reaches it.
                    expander = new Playlist.PlaylistExpander(
                        existingPlaylist.id, existingPlaylist.name);
                    if (expander != null) {
                        final String[] itemFiles = resources.getStringArray(filesResId);
                        final String[] itemTitles = resources.getStringArray(titlesResId);
                        final String[] itemDescs = resources.getStringArray(descsResId);
                        final String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is carried over from the current playlist; only id and name go
                        // through the constructor.
                        expander.description = existingPlaylist.description;
                        expander.imageUrl = existingPlaylist.imageUrl;
                        expander.author = existingPlaylist.author;
                        expander.baseUrl = existingPlaylist.baseUrl;
                        p = expander.addTracks(itemFiles, itemTitles, itemDescs,
                            itemTrackTypes).build();
                    }
                }
            }

            // Checked after build, so a cancel that landed during addTracks wins over a built
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The broadcast below
                // then makes p the current playlist.
                AudioService.playlistExpanded(p);

                broadcastPlaylistExpanded(p);

                // A save here moves status through SAVING to SAVED or ERROR_SAVING, overwriting
                // EXPANDED.
                if (save) {
                    savePlaylist(p, filename);
                    // also broadcasts error
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The current playlist may be null; savePlaylist turns that into ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service's base context is
        // attached only before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on
        // the worker thread; the intent still goes to super, which queues it, and onHandleIntent
        // then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id asks to stop the service regardless of requests still
            // queued.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destruction does not cut a save short;
        // otherwise a loader still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        // Stored in the field before open so onStartCommand can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The clock is read before open, so time spent opening does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            final long age = now - loader.timestamp;
            // The age check runs only for a positive max age, and a timestamp in the future
            // (negative age) also counts as stale. Example: max age 86400000 with a file written
            // 25 hours ago gives age 90000000, so status is STALE and null is returned.
            if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {   // play only recent
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                // The playlist goes to AudioService here; it becomes the current playlist only
                // when onHandleIntent broadcasts it.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught ahead of the general branch
            // to get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all fail with ERROR_SAVING before
        // any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field, so a later cancel or onDestroy acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        // The enum name is stored so readStatus can restore it with valueOf.
        ed.putString(key, value.name());
        ed.commit();
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return value;
        }
        // A missing key yields UNKNOWN; any stored string must be a PlaylistStatus name, as
        // valueOf throws IllegalArgumentException otherwise.
        if (prefs.contains(STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers calling getCurrentPlaylist see
        // the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time; filename and playlist id are added only when non-null,
        // so receivers must handle their absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
