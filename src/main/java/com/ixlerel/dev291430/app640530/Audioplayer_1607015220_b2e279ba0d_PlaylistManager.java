/*
 * Runs playlist loading, expansion and saving as queued background jobs, reports each outcome
 * through local broadcasts, and records progress as a PlaylistStatus persisted in a private
 * SharedPreferences file. Callers start the service with one of the IP_ action intents.
 * onHandleIntent handles these one at a time on the worker thread, while a CANCEL intent is
 * intercepted in onStartCommand on the main thread and flags the running loader or expander. A
 * successful load or expansion replaces the static currentPlaylist before its broadcast goes out,
 * and expansion also hands the new playlist to AudioService. Other components read progress
 * through the static getStatus, isLoading, isExpanding and isSaving helpers, which read the
 * persisted status rather than this instance's field.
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

public class Audioplayer_1607015220_b2e279ba0d_PlaylistManager extends IntentService {

    /**
     * Action strings accepted by onHandleIntent; IP_CANCEL is acted on in onStartCommand instead.
     */
    static final String IP_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.LOAD";
    static final String IP_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.EXPAND";
    static final String IP_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.SAVE";
    static final String IP_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent with the result of each job; BC_ERROR and BC_NOT_LOAD carry the
     * status name under EXTRA_STATUS so receivers can tell the cause.
     */
    static final String BC_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BC_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BC_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BC_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.ERROR";
    static final String BC_NOT_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent extra keys used both for incoming job parameters and for outgoing broadcast payloads.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANSION = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Returned by getKeyPrefix; nothing else in this class reads it.
     */
    static final String PM_KEY_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.";
    /**
     * Name of the private preferences file that persistStatus writes and getStatus reads, under
     * the single key PREF_STATUS.
     */
    static final String PM_PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives this service instance; LOAD and
     * EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1607015220_b2e279ba0d_PlaylistManager() {
        super(Audioplayer_1607015220_b2e279ba0d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service; passing 0 as the maximum age disables the
     * staleness check in loadPlaylist, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(IP_LOAD, null, context, Audioplayer_1607015220_b2e279ba0d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // never stale
        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the most recent setStatus of any instance; with
     * no stored value it returns UNKNOWN, and a stored string that is no PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory status used by sendErrorBroadcast and the persisted copy used by the
     * static query methods, keeping the two in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PM_PREFS_NAME,Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
     * isLoading, isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public static String getKeyPrefix() {
        return PM_KEY_PREFIX;
    }

    /**
     * Returns the playlist only when the loader finished neither cancelled nor failed and the
     * stored copy is fresh enough; otherwise it returns null and leaves the reason in status:
     * STALE, NOT_FOUND, ERROR_LOADING, or the LOADING set by the caller when the loader was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from the main thread while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // time before loading, used to compute the age of the stored playlist
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 (one day) and a file modified 90,000,000 ms
                    // before currentTime, currentAge is 90,000,000, which exceeds maxAge, so the
                    // status becomes STALE and null is returned; a negative age, from a
                    // modification time after currentTime, is treated as stale too, and a maxAge
                    // of 0 or less skips the check entirely.
                    long currentAge = (currentTime - loader.lastModified);
                    if (maxAge > 0 && (currentAge < 0 || currentAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller publishes it as
                        // currentPlaylist and broadcasts BC_LOAD.
                        AudioService.setPlaylist(playlist);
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and both send helpers use it, and it must exist
        // before any intent arrives.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any unfinished load or expansion
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only a running or pending expander is cancelled; a finished one keeps its state.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IP_LOAD.equals(action)) {

                // Set before any checks so isLoading reports true while the job runs, including
                // for a name that turns out empty.
                setStatus(PlaylistStatus.LOADING);

                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (playlistName != null && !"".equals(playlistName)) {
                    Playlist playlist = loadPlaylist(playlistName, maxAge);

                    // A CANCEL received during the load is detected through the flag or the loader
                    // state; a cancelled expander left from an earlier EXPAND in this instance
                    // also diverts the result here.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result covers stale, missing, unreadable and failed loads;
                        // receivers read the reason from EXTRA_STATUS.
                        if (playlist == null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BC_NOT_LOAD);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, playlistName);
                            broadcastManager.sendBroadcast(bcIntent);
                        } else {
                            if (playlist != null) {

                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BC_LOAD);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before sending the broadcast so receivers calling
                                // getCurrentPlaylist already get the new playlist.
                                currentPlaylist = playlist;

                                bcIntent.putExtra(EXTRA_FILENAME, playlistName);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }
                        }
                    } else {
                        // Any loaded playlist is discarded and currentPlaylist keeps its previous
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistName, null);
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistName, null);
                }

            } else if (IP_EXPAND.equals(action)) {
                // Expansion builds a new playlist from currentPlaylist's metadata plus four
                // string-array resources named by the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    // Captured up front and used to identify the playlist in the cancel and error
                    // broadcasts below.
                    String playlistId = currentPlaylist.id;
                    // All four ids must name existing string-array resources; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for a missing
                    // id, which this method does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check and is later rejected by savePlaylist with
                    // ERROR_SAVING; only an empty string turns saving off here.
                    boolean saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false) && !"".equals(filename);

                    // A cancellation that arrived before expansion began ends the job without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the id and name given to the
                                // constructor and copies the remaining metadata from
                                // currentPlaylist, so only the track list comes from resources.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.type = currentPlaylist.type;
                                playlistExpander.url = currentPlaylist.url;
                                playlistExpander.iconUrl = currentPlaylist.iconUrl;
                                playlist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand takes priority over a built result, which is then
                    // dropped, and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the newly built playlist. currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BC_EXPAND);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;

                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }

                        // Saving happens after BC_EXPAND, so receivers get BC_EXPAND first and
                        // then BC_SAVED or BC_ERROR, while the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the resources or the expander were unavailable, or when
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Nothing can be expanded without a loaded playlist; this error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (IP_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if nothing has been loaded.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (IP_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader kept in the loader field. On success it
     * sets SAVED and sends BC_SAVED; a null playlist, a null or empty file name, or an IOException
     * leads to ERROR_SAVING and a BC_ERROR.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFileName, null);
        } else {
            // Set again because the EXPAND path arrives here with status EXPANDED; onDestroy
            // checks for SAVING so it does not cancel this loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before the intent is queued, so a
     * CANCEL can reach a job that onHandleIntent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (IP_CANCEL.equals(action)) {
                // Marks the running job through three channels: the flag checked by
                // onHandleIntent, the loader state, and the expander's own cancel.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below; if onHandleIntent receives it, that
                // method takes no action.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so the failure status must be set with
     * setStatus first, as every call site here does.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BC_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Sent only after a save completed without an IOException.
     */
    private void sendSavedBroadcast(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BC_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }
}
