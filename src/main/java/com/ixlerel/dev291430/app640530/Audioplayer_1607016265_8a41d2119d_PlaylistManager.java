/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action string. Each step records a PlaylistStatus in a
 * volatile field and also under the key STATUS in a private SharedPreferences file, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read progress from any context.
 * Results and failures are sent as intents built from the BROADCAST_ constants and handed to
 * localBroadcastManager. A static currentPlaylist holds the last loaded or expanded playlist, and
 * expand and save both read it as their input. Cancel requests are handled in onStartCommand
 * outside the worker thread, so they can flag a loader or expander that is still running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607016265_8a41d2119d_PlaylistManager extends IntentService {

	/**
	 * Creates an {@link Intent} that starts this service to load a playlist. If
	 * the service is already performing a task, this command will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(Audioplayer_1607016265_8a41d2119d_PlaylistManager.ACTION_LOAD, null,
            context, Audioplayer_1607016265_8a41d2119d_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its age check, because that check only applies
		// when maxAge > 0, so a saved playlist is accepted however old it is; leaving the extra
		// out would instead give onHandleIntent's one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	// action and extra constants
    private static final String ACTION_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607016265_8a41d2119d.PlaylistManager.";
    // extras
    private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, ERROR the
     * status plus the filename or id when known, SAVED the filename, and EXPANDED the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // collaborators
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // variables which can be updated from other threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;			// var:cross-thread
    /**
     * Set only by a cancel intent and never cleared here, so once set, any later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;										// var:cross-thread
	// variable used to supply access to the current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the persisted status rather than the instance field, so callers that have no reference
	 * to the service can check progress; returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
            "com.ixlerel.dev291430.app640530.Audioplayer_1607016265_8a41d2119d.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
        	String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	// valueOf throws IllegalArgumentException if the stored text is not the name of a
        	// PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(sStatus);
        }
        
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Static and shared by every instance, so a playlist set here becomes the input to the next
	 * expand or save request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audioplayer_1607016265_8a41d2119d_PlaylistManager() {
        super("Audioplayer_1607016265_8a41d2119d_PlaylistManager");
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success moves
     * from SAVING to SAVED before the saved intent is sent, and an IOException falls through to
     * the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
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
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so ERROR_SAVING must be set before it is called.
		broadcastError(filename, null);
 	}
    
    /**
     * Returns null on every path except a successful load, leaving the reason in status (STALE,
     * NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING) for the caller's not-loaded intent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
				// The current time is taken before open, so the time spent opening the file does
				// not add to the computed age.
				final long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    			long age = now - loader.timestamp; 
					
					// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
					// which exceeds maxAge, so the result is STALE; a timestamp in the future
					// gives a negative age and is also treated as STALE.
					if (maxAge > 0 && (age < 0 || (age > maxAge))) {
					    status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}
					
					result = loader.load(this);
					
					status = PlaylistStatus.FRESH;
					setStatus(status);
					
					// The service is handed the playlist here, while currentPlaylist and the
					// loaded intent are set afterwards by onHandleIntent.
					AudioService.onPlaylistLoaded(result);
	    		} else {
	    			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
	    		}
	    		return result;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch  (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
	    }
		
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Updates the field read by broadcastError and the preference read by getStatus, keeping both
	 * views in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference("STATUS", status);
	}
	
    private void savePreference(final String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(
            "com.ixlerel.dev291430.app640530.Audioplayer_1607016265_8a41d2119d.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {
        		editor.putString(key, val.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
        	}
        }
    }
    
    static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
    
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    /**
     * Puts the current status field into the intent, so every caller sets the failure status
     * first.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	
    	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		i.putExtra(EXTRA_FILENAME, filename);
    	}
		if (playlistId != null ) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		localBroadcastManager.a(i);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
		
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.a(i);
	}
    
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is marked cancelled unless a save is in progress, so destroying
	 * the service does not interrupt a save; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING
		&& loader != null
		&& (loader.isPending() || loader.isRunning())) {
			loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is 24 * 60 * 60 * 1000 = 86,400,000 ms and applies only when
				// the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default max age is 1 day
				
				if (filename != null && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation can come from the service flag, the loader or the expander, and
					// each case gives CANCELLED_LOADING plus an error intent instead of a result.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										Intent i = new Intent();
										i.setAction(BROADCAST_PLAYLIST_LOADED);
										i.addCategory(Intent.CATEGORY_DEFAULT);
							    		// currentPlaylist is replaced before the intent is sent,
							    		// so receivers that call getCurrentPlaylist get the new
							    		// playlist.
							    		currentPlaylist = playlist;
							    		i.putExtra(EXTRA_FILENAME, filename);
							    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    		localBroadcastManager.a(i);
							    	}
								} else {
									// not loaded for some reason, or failed
									Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The status field here holds whatever loadPlaylist left, for
									// example STALE or NOT_FOUND.
									i.putExtra(EXTRA_STATUS, status.name());
									i.putExtra(EXTRA_FILENAME, filename);
									localBroadcastManager.a(i);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected before any loading starts.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String filename;
            	Playlist playlist = null;
            	boolean saveAfterExpanding = false;
            	String playlistId = null;
            	
            	// The static playlist is read once, so later steps keep using this same instance
            	// even if setCurrentPlaylist is called during the expansion.
            	Playlist originalPlaylist = currentPlaylist;
            	
            	if (originalPlaylist != null) {
            		playlistId = originalPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the original's id, name, base URL, title,
								// description and track type, and its entries come from the four
								// string arrays named by the resource-id extras.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.baseUrl = originalPlaylist.baseUrl;
									expander.title = originalPlaylist.title;
									expander.description = originalPlaylist.description;
									expander.trackType = originalPlaylist.trackType;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation of the expander is checked first, so a cancelled expansion is
					// reported even if it produced a playlist.
					if ((expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Order after success: EXPANDED status, hand-off to AudioService,
						// replacement of currentPlaylist, the expanded intent, then an optional
						// save that moves the status on to SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(Audioplayer_1607016265_8a41d2119d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.a(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
            	} else {
            		// With no current playlist there is nothing to expand, so the error intent
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	
            	String filename;
            	Playlist playlist = null;
            	
            	setStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whichever playlist was last loaded, expanded or set; if there is none,
            	// savePlaylist reports ERROR_SAVING.
            	playlist = currentPlaylist;
            	
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs before the intent is queued, so a cancel can flag a load or expand already running on
	 * the worker thread; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
		   	if (ACTION_CANCEL.equals(action)) {
		   		cancelled = true;
		   		
	    		if (loader != null) {
	    			loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
					expander.cancel();
				}

	    		stopSelf();
	    	}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
