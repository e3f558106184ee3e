/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while ACTION_CANCEL is caught earlier in onStartCommand on the main thread and flags the current
 * loader and expander as cancelled. Each request records its progress as a PlaylistStatus in a
 * private SharedPreferences file, so readStatus and the is...Expanding helpers can report it to
 * other components without binding to the service. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status name. The static currentPlaylist holds the last loaded
 * or expanded playlist. EXPAND works on it and SAVE writes it, so a LOAD or setCurrentPlaylist
 * must come first or those requests end in an error broadcast.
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

public class Audioplayer_1607015170_90ad9fc095_PlaylistManager extends IntentService
{   
    /**
     * Every action and broadcast string below is built on this prefix, and getActionPrefix returns
     * it.
     */
    public static final String	ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.";
    public static final String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String	BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String	BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String	BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String	BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Incoming action intents and outgoing broadcasts share these keys; EXTRA_FILENAME, for
     * example, is read by LOAD, EXPAND and SAVE and written into the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts.
     */
    public static final String	EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
    public static final String	EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
    public static final String	EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String	EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String	EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
    public static final String	EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file whose key "STATUS" holds the PlaylistStatus name last
     * written by setStatus.
     */
    private static final String	PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager";

    /**
     * loader, expander, status and cancelled are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile	Playlist.PlaylistLoader		loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset in this class, so every later request handled by
     * this instance sees the cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
   
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist	currentPlaylist;

    /** Creates an instance of PlaylistManager */
    public Audioplayer_1607015170_90ad9fc095_PlaylistManager() {
        super("Audioplayer_1607015170_90ad9fc095_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast the worker sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {        
        // A running save is left alone, because the loader is flagged cancelled only when the
        // status isn't SAVING; an expander that has started or is running is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // takes effect while an earlier request is still running on the worker thread; the
                // queued ACTION_CANCEL later reaches onHandleIntent and does nothing there.
                cancelled = true;
                // cancel the async load/save
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                // cancel the async expanding
                if (expander != null)
                    expander.cancel();
                // stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms is one day; createLoadIntent passes 0, which
            // loadPlaylist treats as no age limit.
            final long   maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (fileName != null && ! "".equals(fileName)) {
                // load a playlist from the file
                Playlist playlist = loadPlaylist(fileName, maxAge);                
                // Cancellation may come from the flag, from the loader, or from an expander left
                // over from an earlier EXPAND; any of them gives CANCELLED_LOADING, even when a
                // playlist was read and AudioService was already notified.
                if (! cancelled
                        && (loader == null || ! loader.isCancelled())
                        && (expander == null || ! expander.isCancelled())) {
                    if (playlist != null) {
                        // broadcast the loaded info
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast goes out,
                            // so a receiver calling getCurrentPlaylist gets this one.
                            currentPlaylist = playlist;                                
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // broadcast loading failed intent
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when the loader reported failure without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                // no file name given
                setStatus(PlaylistStatus.ERROR_LOADING);
                // For a null name the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local, so every step below uses the same playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist targetPlaylist = currentPlaylist;
            if (targetPlaylist != null) {
                final String playlistId = targetPlaylist.id;
                // Each id must name a string-array resource; the default 0 names none, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a file name other than ""; a missing extra gives null, which passes
                // this test and then makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // cancelled before expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, targetPlaylist.id);
                    return;
                    
                } else if (targetPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {                            
                        // The new expander replaces any earlier one in the field, so
                        // onStartCommand and onDestroy cancel this run.
                        expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // copy some global info from the original playlist
                            expander.author = targetPlaylist.author;
                            expander.artwork = targetPlaylist.artwork;
                            expander.description = targetPlaylist.description;
                            expander.copyright = targetPlaylist.copyright;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built by a cancelled
                // expander is dropped and currentPlaylist keeps the original.
                if (expander != null && expander.isCancelled()) {
                    // cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);            
                    
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, not the original one.
                    AudioService.onPlaylistExpanded(playlist);

                    // broadcast expanded playlist info
                    if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original as current, so a later SAVE
                        // writes the expanded one.
                        currentPlaylist = playlist;                            
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners hear EXPANDED
                    // before SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    
                } else {
                    // display error - expanding playlist failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // display error - no playlist specified
                setStatus(PlaylistStatus.ERROR_EXPANDING);            
                // With no current playlist there is neither a file name nor an id, so the error
                // broadcast carries only the status.
                broadcastError(null, null);            
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // this is handled in onStartCommand which is called before this
            // method
        }
    }
    
    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the freshness
     * check, so the file is used however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, 
                              context, Audioplayer_1607015170_90ad9fc095_PlaylistManager.class);
        
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;        
    } 
    
    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and its timestamp
     * is fresh enough; otherwise it returns null and the status shows why. Example: start
     * 1,000,000 and timestamp 900,000 give an age of 100,000, which is within a one-day maxAge, so
     * FRESH; a timestamp after start gives a negative age and STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field so ACTION_CANCEL and onDestroy can flag this load as cancelled while
        // it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {                    
            try {
                // Age is measured from before the load, so the time spent reading doesn't count
                // toward it.
                final long start = System.currentTimeMillis();
                loader.load(this, fileName);
                // do not read the playlist if it has been cancelled
                if (! loader.isCancelled() && 
                    ! loader.isFailed()) {
                    // check the load time stamp of the playlist
                    final long age = start - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;        
    }
    
    /**
     * Needs a playlist and a non-empty name. Any missing input or IOException falls through to
     * ERROR_SAVING with an error broadcast; on success it returns right after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist p, final String fileName)
    {
        if (p != null &&
            fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(final String fileName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Always carries the current status name, and carries the file name and playlist id only when
     * they are non-null, so receivers must check which extras are present.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates the in-memory status and persists it, so readStatus returns the same value in other
     * components.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that isn't a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus(final String key, final PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null){
                final String str_value = val.name();
                ed.putString(key, str_value);
                // commit writes synchronously, so a receiver that reads the status after the
                // following broadcast sees the new value.
                ed.commit();
            }
        }
    }

    public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component with a context and reflect the last status written by any instance of the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}	
}
