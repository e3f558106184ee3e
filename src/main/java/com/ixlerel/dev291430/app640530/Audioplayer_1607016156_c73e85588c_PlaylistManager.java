/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Results are kept in the static sCurrentPlaylist and announced with
 * intents built here and handed to mBroadcastManager.a, whose extras carry the filename, playlist
 * id or status name. Each status change goes both into mStatus and into shared preferences, so
 * static helpers such as isLoading can read progress from any context. CANCEL is acted on in
 * onStartCommand on the main thread, setting volatile flags that the worker checks after loading
 * or expanding.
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

public class Audioplayer_1607016156_c73e85588c_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Every action name and, through BROADCAST_PREFIX, every broadcast action starts with this
     * string.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607016156_c73e85588c.PlaylistManager.";

    public static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, and serve both incoming commands and
     * outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME                  = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS         = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID               = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                    = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID              = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID             = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

    /**
     * Status is persisted under PREFS_STATUS in this private preferences file, so it can be read
     * without a running service instance.
     */
    protected static final String PREFS_NAME          = "com.ixlerel.dev291430.app640530.Audioplayer_1607016156_c73e85588c.PlaylistManager";
    protected static final String PREFS_STATUS        = "STATUS";

    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always supplies
     * 0, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_AGING = 86400000L; // one day

    private LocalBroadcastManager mBroadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared with other classes in
     * the package through the accessors below.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * The volatile fields below are shared between the main thread (onStartCommand, onDestroy) and
     * the worker thread running onHandleIntent.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mCancelled;
    /**
     * Replaced both for reading in loadPlaylist and for writing in savePlaylist, so it refers to
     * whichever of those ran last.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1607016156_c73e85588c_PlaylistManager.sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607016156_c73e85588c_PlaylistManager.sCurrentPlaylist = playlist;
    }


    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                Audioplayer_1607016156_c73e85588c_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(Audioplayer_1607016156_c73e85588c_PlaylistManager.PREFS_STATUS)) {
            final String statusName = prefs.getString(
                    Audioplayer_1607016156_c73e85588c_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607016156_c73e85588c_PlaylistManager.class);
        intent.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name given to super labels the IntentService worker thread.
     */
    public Audioplayer_1607016156_c73e85588c_PlaylistManager() {
        super("Audioplayer_1607016156_c73e85588c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing, not reading, so it is left running; only
        // pending or running reads are marked cancelled.
        if (this.mStatus != PlaylistStatus.SAVING
                && null != this.mLoader
                && (this.mLoader.isPending() || this.mLoader.isRunning())
                ) {
            this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
        }
        if (null != this.mExpander
                && (this.mExpander.isPending() || this.mExpander.isRunning())) {
            this.mExpander.cancel(); // cancel expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGING);

                // A null or empty filename fails at once with ERROR_LOADING, before any read.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the read returns: a CANCEL that arrived during the read wins over
                // any result, and the loaded playlist is dropped.
                if (mCancelled
                        || (null != mLoader && mLoader.isCancelled())
                        || (null != mExpander && mExpander.isCancelled())) { // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING set in
                // loadPlaylist, or still LOADING when the read reported failure without throwing.
                if (null == playlist) { // stale or not found or an error occurred when loading
                    final Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_STATUS, mStatus.name());
                    bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME, filename);
                    mBroadcastManager.a(bcast);
                    return;
                }

                if (null != playlist) {
                    final Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the intent is built, so a receiver can fetch
                    // it through getCurrentPlaylist; status stays FRESH as set in loadPlaylist.
                    Audioplayer_1607016156_c73e85588c_PlaylistManager.setCurrentPlaylist(playlist);
                    bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME, filename);
                    bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastManager.a(bcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on whatever sCurrentPlaylist holds; with none it ends with
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1607016156_c73e85588c_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing resource id extra defaults to 0, which Resources.getStringArray
                // rejects with Resources.NotFoundException.
                final int filesId = intent.getIntExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, but savePlaylist then ends with ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (mCancelled) { // expand canceled
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) { // expand playlist
                    final Resources resources = getResources();
                    if (null == resources) {
                        expandedPlaylist = null;
                    } else {
                        mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (null == mExpander) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Playlist-level metadata is copied from the source playlist, because
                            // the expander is built from only its id and title.
                            mExpander.creator = playlist.creator;
                            mExpander.info = playlist.info;
                            mExpander.annotation = playlist.annotation;
                            mExpander.image = playlist.image;
                            expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // The expander may have been cancelled from onStartCommand while expand ran; that
                // result is then discarded.
                if (null != mExpander && mExpander.isCancelled()) { // canceled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order on success: status EXPANDED, AudioService notified, current playlist
                // replaced, then the intent; an optional save follows and moves status through
                // SAVING to SAVED or ERROR_SAVING.
                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1607016156_c73e85588c_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    mBroadcastManager.a(bcast);

                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever sCurrentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME);
                final Playlist playlist = Audioplayer_1607016156_c73e85588c_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (null != intent) {
            final String action = intent.getAction();
            if (Audioplayer_1607016156_c73e85588c_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.mCancelled = true;
                if (null != this.mLoader) {
                    this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
                }
                if (null != this.mExpander) {
                    this.mExpander.cancel(); // cancel expanding
                }
                this.stopSelf();
            }
        }
        // CANCEL is still passed on here and queued, reaching onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.mLoader = new Playlist.PlaylistLoader();
        if (null != this.mLoader) {
            try {
                // Time is taken before the read, so age is measured from when loading began.
                final long now = System.currentTimeMillis();
                mLoader.read(this, filename);
                // A cancelled or failed read leaves playlist null and the status unchanged at
                // LOADING.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    final long age = now - this.mLoader.timestamp;
                    // Any age is accepted when maxAge is 0 or less; otherwise age must fall in
                    // 0..maxAge, so a timestamp in the future counts as stale. Example: maxAge
                    // 86400000 and a timestamp two hours old give age 7200000, which is fresh.
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = mLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, as Java requires for this clause to
                // be reachable.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all fail with ERROR_SAVING before
        // any write.
        if (null == playlist || (null == filename || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader held in mLoader while status is SAVING, which
        // keeps onDestroy from cancelling the write.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (null == mLoader) {
            return;
        }
        try {
            mLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent bcast = new Intent();
        bcast.setAction(Audioplayer_1607016156_c73e85588c_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME, filename);
        this.mBroadcastManager.a(bcast);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(Audioplayer_1607016156_c73e85588c_PlaylistManager.BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from mStatus, so callers set the failure status before calling
        // this.
        bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_STATUS, this.mStatus.name());
        if (null != filename) {
            bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            bcast.putExtra(Audioplayer_1607016156_c73e85588c_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.mBroadcastManager.a(bcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        final SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1607016156_c73e85588c_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps mStatus, used for broadcast extras and in onDestroy, in step with the persisted copy
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.mStatus = status;
        this.saveStatus(Audioplayer_1607016156_c73e85588c_PlaylistManager.PREFS_STATUS, status);
    }

}
