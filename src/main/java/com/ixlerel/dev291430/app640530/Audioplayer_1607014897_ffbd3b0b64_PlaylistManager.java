/*
 * Runs playlist jobs (load, save, expand and cancel) as an IntentService, which handles queued
 * intents one at a time on a worker thread, and reports each outcome as a broadcast intent. Each
 * job records its progress in a status that is written to shared preferences, so other components
 * can query it through the static getStatus and isX helpers without holding the service. The
 * static currentPlaylist links the jobs: a successful load or expand stores its result there, and
 * SAVE and EXPAND read from it. Cancellation is handled in onStartCommand on the main thread, so
 * it can flag the loader or expander while onHandleIntent is still running a job.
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

public class Audioplayer_1607014897_ffbd3b0b64_PlaylistManager extends IntentService {
    /**
     * The returned prefix matches the ACTION_ and BROADCAST_ constants below, but not the EXTRA_
     * keys, which use a shorter package-style prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.";
    }

    /**
     * Preferences file shared by the instance method saveStatus and the static getStatus, so both
     * read and write the same STATUS entry.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager";

    private static final String PREF_STATUS_TAG = "STATUS";

    /**
     * One day (24 * 60 * 60 * 1000 ms), used only when a LOAD intent has no max-age extra;
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private android.support.v4.content.c broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.Builder playlistExpander;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent; the LOAD and EXPAND branches check it before reporting
     * a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; it is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the in-memory value that broadcasts report and the persisted value that the static
     * queries read in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS_TAG, this.status);
    }

    /**
     * Returns UNKNOWN when no status was ever saved; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS_TAG)) {
                String strStatus = settings.getString(PREF_STATUS_TAG, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }

        return status;
    }

    /**
     * commit writes synchronously on the calling thread, which is the worker thread when called
     * from onHandleIntent.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1607014897_ffbd3b0b64_PlaylistManager() {
        super("Audioplayer_1607014897_ffbd3b0b64_PlaylistManager");
    }

    /**
     * All three predicates read the persisted status; for example, a stored EXPANDING makes
     * isSavingOrExpanding, isLoadingOrExpanding and isExpanding all true.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every send path below passes its intent to
        // broadcastManager.a.
        broadcastManager = android.support.v4.content.c.a(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked CANCELLED only when the status is not SAVING, so a save that is still
        // running is left alone when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    private static final String ACTION_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so a file loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING with that
                // filename.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns, so a playlist that did load
                    // is still discarded here if any of the three cancel signals was raised.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            this.sendLoadedBroadcast(playlist, filename);
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.a(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or a missing filename itself, by
                // reporting ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist xplaylist = null;
                Playlist playlist = getCurrentPlaylist();

                if(playlist != null) {
                    String origPlaylistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when filename is not the empty string; a null
                    // filename still reads it, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // An early cancel check, so a job cancelled before it starts builds nothing
                    // and reports the original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the original id and title, and the
                                // next steps copy description, author, artwork and genre from the
                                // original.
                                playlistExpander = new Playlist.Builder(playlist.id,playlist.title);
                                if(playlistExpander != null) {
                                    String files[] = null, titles[] = null, descriptions[] = null, trackTypes[] = null;
                                    files = resources.getStringArray(filesRid);
                                    titles = resources.getStringArray(titlesRid);
                                    descriptions = resources.getStringArray(descriptionsRid);
                                    trackTypes = resources.getStringArray(typesRid);
                                    playlistExpander.description = playlist.description; playlistExpander.author = playlist.author; playlistExpander.artwork = playlist.artwork; playlistExpander.genre = playlist.genre;
                                    // The four string arrays are passed in this order, one from
                                    // each resource id in the intent, and build produces the
                                    // expanded playlist.
                                    xplaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so xplaylist is dropped and
                    // the error broadcast carries the id taken before expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, origPlaylistId);
                    } else {
                        if (xplaylist != null) {
                            // Status becomes EXPANDED before the hand-off; sendExpandedBroadcast
                            // also replaces currentPlaylist with xplaylist, so a later SAVE writes
                            // the expanded list.
                            setStatus(PlaylistStatus.EXPANDED);
                            //success, so now pass the expanded playlist to the audio service
                            AudioService.setBasePlaylist(xplaylist);
                            //...and send a message that the playlist has been expanded
                            if (xplaylist != null) {
                                this.sendExpandedBroadcast(xplaylist);
                            }

                            // Saving here moves the status on from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING, each with its own broadcast after the
                            // expanded one.
                            if(saveAfterExpanding)
                                savePlaylist(xplaylist,filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, origPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist, neither a filename nor an id is known, so the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as a CANCEL arrives, instead of waiting in the
        // queue behind the running job; the intent still reaches super, and its queued
        // onHandleIntent branch does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader finished, did not fail and was not cancelled, and
     * the data is fresh enough; every other path returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                PlaylistStatus newStatus = PlaylistStatus.FRESH;
                // now is taken before the load, so time spent reading the file is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load changes nothing here, so status stays LOADING for
                // onHandleIntent to interpret.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    //ignore
                }
                else {
                    long timeSinceUpdated = now - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp two hours old give 7200000,
                    // which is within the limit, so the playlist is FRESH; a timestamp in the
                    // future gives a negative age and is STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (timeSinceUpdated >= 0L && timeSinceUpdated <= maxAgeMillis)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(newStatus);
                        // Only a fresh playlist is passed to AudioService; a stale one is never
                        // built.
                        AudioService.setPlaylist(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns early only after a successful save; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets onDestroy and a CANCEL see the loader that is doing
            // the save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
                try {
                    playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here is what makes a loaded playlist available to later SAVE
            // and EXPAND intents.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : "");
            broadcastManager.a(broadcastIntent);
        }
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : "");
            broadcastManager.a(broadcastIntent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcastIntent);
    }

    /**
     * The current status name is always included, so receivers can tell a cancellation from an
     * error; filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.a(broadcastIntent);
    }

}
