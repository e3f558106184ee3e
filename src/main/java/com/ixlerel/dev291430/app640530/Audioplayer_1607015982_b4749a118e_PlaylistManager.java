/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file under an age limit, expanding the current playlist from four string-array
 * resources, and saving a playlist to a file. Each action records its progress as a
 * PlaylistStatus, both in the status field and, through writeStatus, in private SharedPreferences,
 * which the static readStatus helpers query from any context. Outcomes go out as intents with
 * status, filename or playlist id extras, handed to broadcastManager. The static currentPlaylist
 * links the actions: load and expand replace it on success, while expand and save read it.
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

public class Audioplayer_1607015982_b4749a118e_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can rely on it being set.
     */
    private android.support.v4.content.c broadcastManager;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	
	
	/**
	 * Every ACTION_ and BROADCAST_ name below starts with this prefix, which getActionPrefix
	 * exposes; extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015982_b4749a118e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.";
	/**
	 * Name of the private preference file that holds the last status under PREF_STATUS; readStatus
	 * opens the same file, so both sides depend on this name.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015982_b4749a118e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum file age in milliseconds; loadPlaylist skips the age check when it is zero or
	 * negative.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	/**
	 * Only honoured when EXTRA_FILENAME is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; error and not-loaded broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so after one cancel every later load or
	 * expand handled by this same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The most recent loader and expander, kept so the main-thread cancel and onDestroy paths can
	 * stop work the worker thread started.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audioplayer_1607015982_b4749a118e_PlaylistManager() {
		super("Audioplayer_1607015982_b4749a118e_PlaylistManager");
	}
	
	/**
	 * Runs on the main thread for every start request before the intent is queued, so a cancel
	 * takes effect while an earlier intent is still being handled. The cancel intent is still
	 * passed to super and queued, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		86400000L);
                // A missing or empty filename fails before any loader is created; a null filename
                // leaves EXTRA_FILENAME out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // loadPlaylist sets FRESH only when it returns a playlist; its other outcomes
                // return null with STALE, NOT_FOUND, ERROR_LOADING or an unchanged status.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any of the three cancellation sources discards the result, even a playlist
                // already loaded, and reports CANCELLED_LOADING instead.
                if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                	Playlist playlist = loadedPlaylist;
                	if (playlist != null) {
                		broadcastPlaylistLoaded(playlist, filename);
                	}
                	else {
                		// Null result without cancellation: the intent carries whatever status
                		// loadPlaylist left, which is still LOADING when the loader finished early
                		// without a playlist.
                		Intent bcast = new Intent();
                		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		bcast.addCategory(Intent.CATEGORY_DEFAULT);
                		bcast.putExtra(EXTRA_STATUS, status.name());
                		bcast.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.a(bcast);                		
                	}
                }
            	else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		final String playlistId = playlist.playlistId;
            		Playlist expandedPlaylist = null;
            		// All four ids must be supplied; an absent extra defaults to 0, and
            		// getStringArray throws Resources.NotFoundException for it, which nothing here
            		// catches.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test, so with the flag set the save is attempted
	        		// and savePlaylist reports ERROR_SAVING after the expanded broadcast.
	        		final boolean saveAfterExpanding = !"".equals(filename)
	        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.playlistId);
                    	return;
                    } else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Stored in the field before the arrays are read and built, so a
								// cancel intent or onDestroy on the main thread can reach it
								// during build.
								expander = new Playlist.PlaylistExpander(playlist.playlistId, 
										playlist.playlistName);
								if (expander != null) {
	                    	        String[] files = res.getStringArray(filesResId);
	                    	        String[] titles = res.getStringArray(titlesResId);
	                    	        String[] descriptions = res.getStringArray(descriptionResId);
	                    	        String[] trackTypes = res.getStringArray(trackTypesResId);
	                    	        
	                    	        // The expanded playlist inherits the folder URL, title URL,
	                    	        // folder name and sort order of the one being expanded.
	                    	        expander.folderUrl = playlist.folderUrl;
	                    	        expander.titleUrl = playlist.titleUrl;
	                    	        expander.folderName = playlist.folderName;
	                    	        expander.sortOrder = playlist.sortOrder;
	                    	        expandedPlaylist = expander.withResources(files, titles, descriptions, trackTypes).build();
	                    	    }
							}
						}
                        
                    }
            		// Cancellation is checked after build, so a cancelled expansion reports
            		// CANCELLED_EXPANDING even if build still returned a playlist.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
                    	if (expandedPlaylist != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		// broadcastPlaylistExpanded also makes the result the new
                    		// currentPlaylist, so a later save, here or through ACTION_SAVE,
                    		// writes the expanded version.
                    		AudioService.updatePlaylist(expandedPlaylist);
                    		broadcastPlaylistExpanded(expandedPlaylist);
                    		if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);	
							}
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, playlistId);
                    	}
                    }
            	}
            	else {
            		// No current playlist: nothing to expand, and the error carries neither
            		// filename nor playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an
                // absent filename ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
	}
	
	/**
	 * Shared by ACTION_SAVE and save-after-expand. The playlist is wrapped in a new loader stored
	 * in the loader field; success sets SAVED and sends the saved broadcast, an IOException falls
	 * through to ERROR_SAVING and an error broadcast, and other exceptions propagate.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other path returns
	 * null, with the status set to explain why, or left unchanged when the loader reports itself
	 * cancelled or finished right after load.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before loading, so age is measured from when the request started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFinished()) {
				return playlist;
			}
			boolean tooOld = false;
			final long age = now - loader.lastModifiedMillis;
			// Example: with the one-day limit of 86,400,000 ms, a file modified 90,000,000 ms ago
			// is stale, one modified 3,600,000 ms ago is fresh, and a timestamp in the future
			// gives a negative age, which also counts as stale.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				tooOld = true;
			}
			if (tooOld) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Only a fresh file is fetched; AudioService receives it here, while currentPlaylist
			// is set later by broadcastPlaylistLoaded and only if no cancel arrived.
			playlist = loader.fetch(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.setPlaylist(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// super.onCreate runs first because IntentService starts its worker thread there.
		broadcastManager = android.support.v4.content.c.a(this);
	}	
	
	@Override
    public void onDestroy() {		
		// A loader is left alone while the status is SAVING, so a save in progress is not
		// interrupted; otherwise a loading or saving loader is cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {				
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}		
		// The expander is cancelled whenever it is still running or pending, whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Every status change goes to both the field and preferences, so other components can follow
	 * progress through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
		
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {			
			Intent bcast = new Intent();
    		bcast.setAction(BROADCAST_PLAYLIST_LOADED);
    		bcast.addCategory(Intent.CATEGORY_DEFAULT);	
    		// currentPlaylist is replaced before the intent is handed to broadcastManager, so
    		// receivers reading getCurrentPlaylist see the new playlist.
    		currentPlaylist = playlist;
    		
    		bcast.putExtra(EXTRA_FILENAME, filename);
    		bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.a(bcast);
    	}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {			
			Intent bcast = new Intent();
    		bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		bcast.addCategory(Intent.CATEGORY_DEFAULT);	
    		currentPlaylist = playlist;    		
    		bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.a(bcast);
    	}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(bcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, so receivers can tell which step failed; filename
		// and playlist id are added only when known.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(bcast);	
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes to disk before returning; every shown caller reaches it from
				// onHandleIntent on the worker thread.
				prefsEdit.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusStr = prefs.getString(PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding;
		final PlaylistStatus status = readStatus(context);		
		isExpanding = status == PlaylistStatus.EXPANDING;
		return isExpanding;
	}
	
	/**
	 * These checks read the persisted value, which outlives the service: a run that ends without a
	 * final setStatus, such as a load whose loader finished early, leaves LOADING in place.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sends a max age of 0, so playlists loaded through this intent are never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607015982_b4749a118e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }	
	
}
