/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. The intent's action picks the job:
 * load reads a file through Playlist.PlaylistLoader, expand rebuilds the current playlist from
 * four string-array resources through Playlist.PlaylistExpander, and save writes the current
 * playlist back. The last loaded or expanded playlist is kept in a static field shared by all
 * instances, so expand and save act on whatever an earlier load or expand produced. Every status
 * change is also committed to private shared preferences, and the static helpers read it from
 * there. A cancel intent is caught in onStartCommand on the main thread, before any queued work
 * reaches it, and sets flags that the worker checks after each load or expand.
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
 * An {@link IntentService} subclass for handling asynchronous intent requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607014170_c42a0eaf93_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors. It is set when a load or expand result
     * is broadcast, or through setCurrentPlaylist, and read as the input for expand and save.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager         broadcastManager;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; each error and not-loaded broadcast also carries its name.
     */
    private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the helper for the job now running so the main thread can cancel it from
     * onStartCommand or onDestroy; each job replaces it, and savePlaylist reuses loader for
     * writing.
     */
    private volatile Playlist.PlaylistExpander    expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent on the main thread. Nothing in this class clears it, so every
     * later load or expand in the same service instance reports itself as cancelled.
     */
    private volatile boolean             cancelled;

    public Audioplayer_1607014170_c42a0eaf93_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1607014170_c42a0eaf93_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request for the given file; a max age of 0 turns off the staleness check in
     * loadPlaylistFromFile, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null,context, Audioplayer_1607014170_c42a0eaf93_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed before any check, so isLoading reports true for the whole job,
            // including the empty-name failure just below.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            // createLoadIntent always sends 0 instead.
            final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);

                return;
            }

            // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null in every case
            // but FRESH; the branches below turn that into the matching broadcast.
            final Playlist playlist = loadPlaylistFromFile(filename, maxAge);

            // Checked after the load because a cancel arrives on the main thread while the worker
            // is inside loadPlaylistFromFile. A cancelled run wins over a result, even one that
            // loaded, and is sent as an error broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
            }
            else if (playlist != null)
            {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
                // Reached for stale, missing or unreadable files; the status extra tells receivers
                // which case it was.
                broadcastPlaylistNotLoaded(filename);
            }

            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied once so a concurrent setCurrentPlaylist cannot swap the source partway
            // through the job.
            final Playlist source = currentPlaylist;
            if (source != null)
            {

                final String  playlistId       = source.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int     fileResourceId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int     titleResourceId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int     descrResourceId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int     typeResourceId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String  saveToFilename   = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one passes this test;
                // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpand  = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expanded;
                // With expanded left null, the checks below report the cancellation.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    expanded = null;
                }
                else
                {
                    expanded = expandPlaylist(source, fileResourceId, titleResourceId, descrResourceId, typeResourceId);
                }

                // Rechecked because a cancel can land while expandPlaylist runs;
                // expander.isCancelled() covers a cancel delivered straight to the helper.
                if (cancelled || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null,playlistId);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes current in the
                    // broadcast below.
                    AudioService.onPlaylistExpanded(expanded);

                    broadcastPlaylistExpanded(expanded);

                    // Runs after the expanded broadcast has made the result current. savePlaylist
                    // then sets SAVING, followed by SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                    {
                        savePlaylist(expanded, saveToFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // No playlist has been loaded or expanded yet, so the error carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null,null);
            }

            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current when the intent is handled, not when it was sent. With no
            // current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            return;
        }

        // The cancel was already acted on in onStartCommand; the queued copy only has to be
        // consumed.
        if (ACTION_CANCEL.equals(action))
        {
            return;
        }
    }

    /**
     * All error broadcasts share one action. Receivers tell the cause apart by the status name and
     * by which of filename or playlist id is present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
                intent.putExtra(EXTRA_FILENAME, filename);
            if (playlistId != null)
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both callers can pass a null playlist or name, so this guard handles them before any file
     * work.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename,null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so a cancel or onDestroy can reach the writer; onDestroy does
        // not cancel it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                // On failure the status moves to ERROR_SAVING, and the error broadcast carries the
                // filename but no playlist id.
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename,null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the in-memory field and the stored copy read by
     * loadSavedStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        // save
        saveStatusPref(PLAYLIST_MANAGER_STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each startService call, before the intent joins the worker's
        // queue. That makes it the only path by which a cancel can reach a job already running;
        // other actions pass straight to the queue.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, which then runs onDestroy. The
                // cancel intent is still queued by the super call below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // stop unfinished work; a load is left alone while a save is running
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

/////////////
/// Load  ///
/////////////

    private Playlist loadPlaylistFromFile(String filename, long maxAgeMillis)
    {
        // Stays null unless the file opens, is fresh enough and reads without an IOException.
        Playlist playlist = null;

        /*
        * Load playlist
        */
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age     = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future and counts as too old.
                    // Example: with a max age of 86,400,000 and a file written two days ago, the
                    // age is 172,800,000, so the status becomes STALE and null is returned.
                    final boolean tooOld = age < 0 || age > maxAgeMillis;

                    // A max age of 0 or less disables the check, so the file is read however old
                    // it is.
                    if (maxAgeMillis > 0 && tooOld)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before the cancel check in
                        // onHandleIntent and before the playlist becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so receivers of the
                // not-loaded broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Makes the playlist current before sending, so any receiver that calls getCurrentPlaylist
     * sees it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;    // so it can be saved if needed

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

////////////
/// Save ///
////////////

    static PlaylistStatus loadSavedStatus(ContextWrapper cw)
    {
        // UNKNOWN is returned when no job has stored a status yet.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS))
            {
                // The stored name must match a PlaylistStatus constant, since Enum.valueOf throws
                // IllegalArgumentException otherwise.
                savedStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return savedStatus;
    }

/////////////
/// App   ///
/////////////

    public static String getActionPrefix()
    {
        // Lets receivers build intent filters for the broadcast actions, which all start with this
        // prefix.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it answers from any component even when no
     * service instance exists; an expand counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        final com.ixlerel.dev291430.app640530.PlaylistStatus savedStatus = loadSavedStatus(cw);

        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus savedStatus = loadSavedStatus(cw);

        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus savedStatus = loadSavedStatus(cw);

        return savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Commands use the action. names and results use the broadcast. names under this prefix; the
     * extra keys use a separate prefix string.
     */
    static private final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.";

    static private final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static private final String ACTION_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
    static private final String ACTION_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
    static private final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
    static private final String ACTION_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";
    static private final String ACTION_ERROR             = ACTION_PREFIX + "broadcast" + ".ERROR";

    static private final String EXTRA_FILENAME      = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_STATUS        = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID   = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";

/**
 * Private preferences file and key under which setStatus stores the status name.
 */
static private final String PLAYLIST_MANAGER_PREFS  = "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager";
static private final String PLAYLIST_MANAGER_STATUS = "STATUS";

    static private final String EXTRA_FILES_RES_ID        = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID       = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID  = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static private final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//// EXPAND ////

    private Playlist expandPlaylist(Playlist source, int fileResourceId, int titleResourceId, int descrResourceId, int typeResourceId)
    {
        // Returns null only when the source or the resources are missing; otherwise it returns
        // what the expander builds from the four arrays.
        Playlist playlist = null;

        if (source != null)
        {
            final Resources resources = getResources();
            if (resources != null)
            {
                /*
                * Use the PlaylistExpander to create a new expanded playlist.
                */

                expander = new Playlist.PlaylistExpander(source.id, source.title);
                // The arrays come from the ids in the intent. Metadata other than id and title is
                // copied from the source onto the expander before the tracks are added.
                if (expander != null)
                {
                    final String[] files        = resources.getStringArray(fileResourceId);
                    final String[] titles       = resources.getStringArray(titleResourceId);
                    final String[] descriptions = resources.getStringArray(descrResourceId);
                    final String[] trackTypes   = resources.getStringArray(typeResourceId);

                    expander.description    = source.description;
                    expander.imageUri  = source.imageUri;
                    expander.author   = source.author;
                    expander.link = source.link;

                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return playlist;
    }

    /**
     * Like broadcastPlaylistLoaded, it makes the playlist current before sending, but the
     * broadcast carries only the id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;    // so it can be saved if needed

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
