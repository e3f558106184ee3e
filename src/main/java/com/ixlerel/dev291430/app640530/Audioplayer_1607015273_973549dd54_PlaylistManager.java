/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to shared
 * preferences, so the static query methods can poll it from any context. A load reads a file
 * through Playlist.PlaylistLoader, rejects it if it is older than the requested age, and on
 * success makes it the static current playlist. An expand builds a new playlist from that current
 * one plus four string-array resources, replaces it, and may then save it. Cancel requests are
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after each step.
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

public class Audioplayer_1607015273_973549dd54_PlaylistManager extends IntentService {

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    // Loads and saves playlist files.
    private volatile Playlist.PlaylistLoader loader;

    // Expands a playlist from string array resources.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared on this instance, so loads and expands that
     * pass their input checks afterwards report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Default maximum age of one day (24 × 60 × 60 × 1000 = 86,400,000 ms), used only when a load
     * intent carries no age extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
    /**
     * Key for the maximum-age extra, a long in milliseconds read by the load action.
     */
    private static final String FILENAME_LOADER_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager";
    /**
     * Single preferences key holding the latest status as an enum name.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String STATE_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION = PREFIX + "broadcast";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
    private static final String ERROR_ACTION = BROADCAST_ACTION + ".ERROR";

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1607015273_973549dd54_PlaylistManager() {
        super("Audioplayer_1607015273_973549dd54_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any readable file is accepted as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1607015273_973549dd54_PlaylistManager.class);

        intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_LOADER_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or when
     * loading was cancelled or disposed. Each of these outcomes except cancel and dispose sets its
     * own status, and only a fresh load notifies AudioService. The time is taken before loading,
     * so a loader timestamp after that moment gives a negative age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Only use the loaded file if loading was neither cancelled nor disposed.
                if (!loader.isCancelled() && !loader.isDisposed()) {
                    long ageMillis = timeNow - loader.timestamp;
                    // A maximum age of 0 or less disables the check. Otherwise a negative age or
                    // one above the limit is stale: with the one-day default, a timestamp
                    // 90,000,000 ms old exceeds 86,400,000 and yields null.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Treat playlist as stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The file is fresh enough, create the playlist from it.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus, returning UNKNOWN when nothing is stored yet.
     * Because it reads preferences rather than the field, any component can call it without a
     * service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Audioplayer_1607015273_973549dd54_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audioplayer_1607015273_973549dd54_PlaylistManager.STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    Audioplayer_1607015273_973549dd54_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVING, then SAVED with a saved broadcast on success. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save only when there is a playlist and a filename to save it to.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status in shared preferences so that the application can report, poll, it.
        saveStatus(Audioplayer_1607015273_973549dd54_PlaylistManager.STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(Audioplayer_1607015273_973549dd54_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Unlike apply, commit writes before returning, so a getStatus call right after
                // setStatus already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR_ACTION with the current status name; the filename and playlist id are added only
     * when non-null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607015273_973549dd54_PlaylistManager.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.STATE_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be loading or expanding; the volatile
     * fields make the cancel flags set here visible to the worker.
     */
    @Override
    public void onDestroy() {
        // Cancel a busy loader unless a save is in progress, and stop a busy expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Stop the expander.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Load, expand and save each set a starting
     * status first so pollers see work in progress, and cancel needs nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Loading playlist file started.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load from and the maximum age from the extras.
                final String filename = intent.getStringExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_LOADER_EXTRA, Audioplayer_1607015273_973549dd54_PlaylistManager.MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING; when the filename is
                // null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a cancel arrives on the main thread during the
                    // load; the expander test sees an expander kept from an earlier expand on this
                    // instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // We have been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null){
                        final Intent intenn = new Intent();
                        intenn.setAction(Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        intenn.addCategory(Intent.CATEGORY_DEFAULT);
                        intenn.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.STATE_EXTRA, status.name());
                        intenn.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA, filename);

                        broadcastManager.sendBroadcast(intenn);
                    }
                    else {
                        if (playlist != null) {
                            final Intent intenn = new Intent();
                            intenn.setAction(Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            intenn.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist get this one.
                            Audioplayer_1607015273_973549dd54_PlaylistManager.setCurrentPlaylist(playlist);
                            intenn.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA, filename);
                            intenn.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(intenn);
                        }
                    }
                }
            }
            else if (Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expanding playlist file started.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works only on the playlist set by an earlier load or expand; without one
                // it fails with ERROR_EXPANDING and no id.
                Playlist playlist = Audioplayer_1607015273_973549dd54_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four resource ids must be supplied; a missing extra defaults to 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

                    final String filename = intent.getStringExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA);
                    boolean saveAfterExpanding  = false;
                    // Saving needs the flag plus a filename that is not empty; a null filename
                    // passes this test but is then rejected by savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false)) { saveAfterExpanding = true; }

                    // A cancel that has already arrived stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            final String[] filesArray, titlesArray, descriptionsArray;
                            final String[] trackTypesArray;

                            // Metadata is copied from the current playlist, and the tracks come
                            // from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after building because a cancel on the main thread may reach the
                    // expander mid-build.
                    if ((expander != null && expander.isCancelled())) {
                        // We have been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success the order is: status EXPANDED, AudioService notified, static
                        // playlist replaced, broadcast, then the optional save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intenn = new Intent();
                            intenn.setAction(Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            intenn.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1607015273_973549dd54_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            intenn.putExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(intenn);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // A null result without a cancel, for example when resources are
                        // unavailable, ends as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saving a formerly expanded playlist.
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again and treats a missing current playlist or filename
                // as ERROR_SAVING.
                savePlaylist(Audioplayer_1607015273_973549dd54_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(Audioplayer_1607015273_973549dd54_PlaylistManager.FILENAME_EXTRA));
            }
            else if (Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued for the worker, so
     * a cancel can reach work already running. The cancel intent is still passed to super and
     * later hits the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is the users way of cancelling the current process, so stop it.
        if (intent != null &&
                Audioplayer_1607015273_973549dd54_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Mark as cancelled and stop the loader and the expander.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Stop the expander.
                expander.cancel();
            }
            // stopSelf stops the whole service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
