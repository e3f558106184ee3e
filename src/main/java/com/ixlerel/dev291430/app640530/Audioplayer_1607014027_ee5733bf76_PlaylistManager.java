/*
 * Runs playlist LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread.
 * It reports results as local broadcasts and keeps a status value in SharedPreferences, which
 * other components poll through readStatus and the is... helpers. LOAD reads a file and, if it is
 * fresh enough, stores it in the static currentPlaylist. SAVE writes currentPlaylist to a file.
 * EXPAND builds a new playlist from currentPlaylist's settings plus four string-array resources,
 * replaces currentPlaylist with it and can then save it, so SAVE and EXPAND depend on an earlier
 * LOAD or setCurrentPlaylist. CANCEL acts in onStartCommand on the main thread by flagging the
 * worker's tasks.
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
 * <p>An IntentService subclass for handling asynchronous task requests in 
 * a service on a separate handler thread.</p>
 */
public class Audioplayer_1607014027_ee5733bf76_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.action.SAVE";
	public static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.extra";
	public static final String ACTION_CANCEL = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.action.CANCEL";
	public static final String INTENT_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.";
	public static final String BROADCAST_PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager.broadcast.";
	/**
	 * Name of the preferences file that holds the status; saveStatus writes it and readStatus
	 * reads it, both under the key STATUS_ID.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014027_ee5733bf76.PlaylistManager";
	
		// PlaylistManager broadcasts:
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // not triggered from SAVE
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // not triggered from SAVE
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String STATUS_ID = "STATUS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread. It is also the value broadcastError and the
	 * NOT_LOADED broadcast send as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader used by the running LOAD or SAVE, so that onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1607014027_ee5733bf76_PlaylistManager() {
		super("Audioplayer_1607014027_ee5733bf76_PlaylistManager");
	}

	/**
	 * <p>Creates a new intent to be used when calling {@link Context#startService(Intent)}
	 * to perform action LOAD on the given playlist file, with no age limit.
	 * If the service is already performing a task this action will be queued.</p>
	 *
	 * <p>Use {@link #readStatus(android.content.ContextWrapper)} to obtain the current load status.</p>
	 *
	 * <p>If not cancelled, broadcasts the loaded playlist ID in {@link #BROADCAST_PLAYLIST_LOADED}.</p>
	 * 
	 * <p>Broadcasts {@link #BROADCAST_ERROR} with status {@link PlaylistStatus#ERROR_LOADING} or {@link PlaylistStatus#CANCELLED_LOADING}.</p>
	 * 
	 * @see IntentService
	 * @see #ACTION_LOAD
	 * 
	 * @param context Context to create intent in
	 * @param filename name of the user playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1607014027_ee5733bf76_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age. Without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the read is neither cancelled nor failed and the playlist is
	 * within maxAgeMillis, setting FRESH and handing it to AudioService. A playlist that is too
	 * old gives STALE and null. A cancelled or failed read returns null without touching status,
	 * so status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
        loadTask = new Playlist.PlaylistLoader();
		if(loadTask != null) {
			PlaylistStatus status;
			
	        try {
	        	long now = System.currentTimeMillis();
	
	        	loadTask.read(this, filename);
	            if(!loadTask.isCancelled() && !loadTask.hasFailed()) {
	            	// Age is measured from the time taken before the read. Example: with
	            	// maxAgeMillis 86400000, a playlist 90000000 ms old gives STALE. A timestamp
	            	// later than now makes millisDiff negative and is also rejected, unless
	            	// maxAgeMillis is 0 or less.
	            	long	millisDiff = now - loadTask.timestamp;
	            	// a max age of 0 or less accepts a playlist of any age
	            	if(maxAgeMillis <= 0 || (0 <= millisDiff && millisDiff <= maxAgeMillis)) {
		            	result = loadTask.toPlaylist(this);
		        		status = PlaylistStatus.FRESH;
		        		setStatus(status);
	        	        AudioService.onPlaylistLoaded(result);
		        		
		        		return result;
	            	}
	        		status = PlaylistStatus.STALE;
	        		setStatus(status);
	        		
	            	return result;
	            }
	
	            return result;
	        } catch (FileNotFoundException e) {
	        	// This catch must come before the IOException catch, since FileNotFoundException
	        	// is its subclass; otherwise NOT_FOUND could never be reported on its own.
	        	status = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	status = PlaylistStatus.ERROR_LOADING;
	        }
	        
        	// Only reached from the two catch blocks, because every path through the try returns.
        	setStatus(status);
		}
		
		return result;
	}

	/**
	 * Updates both the field used by the broadcasts and the preference read by readStatus. Because
	 * saveStatus uses commit, pollers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_ID, newStatus);
	}
	
	/**
	 * Builds the SAVED intent carrying the filename and passes it to broadcastManager.a.
	 */
	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(intent);
	}

	/**
	 * <p>Saves the playlist to the given user playlist file.</p>
	 *
	 * <p>Use {@link #readStatus(android.content.ContextWrapper)} to obtain the current save status.</p>
	 *
	 * <p>If successful, broadcasts {@link #BROADCAST_PLAYLIST_SAVED}.</p>
	 * <p>Otherwise sets {@link PlaylistStatus#ERROR_SAVING} and broadcasts {@link #BROADCAST_ERROR}.</p>
	 * 
	 * @param playlist media playlist to save
	 * @param filename name of the user playlist file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			// set saving status:
			setStatus(PlaylistStatus.SAVING);
			
			// A loader wrapping the playlist does the writing. Storing it in loadTask lets a
			// CANCEL reach it, but onDestroy leaves it alone while status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if(loadTask == null)
				return;
			try {
				loadTask.write(this, filename);
            	success = true;
            	setStatus(PlaylistStatus.SAVED);
        		broadcastSaved(filename);

        	} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Also reached when write throws, in which case SAVING had already been set.
    	if(!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * Handles the LOAD, SAVE and EXPAND actions; CANCEL is handled in {@link #onStartCommand}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so pollers see work in progress
				// at once.
				status = PlaylistStatus.LOADING;
				setStatus(status);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
			    if (filename == null || "".equals(filename)) {
		    		status = PlaylistStatus.ERROR_LOADING;
		    		setStatus(status);
		    		broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation, whether from the CANCEL flag, the loader or the expander,
					// takes priority over a loaded result and is reported as CANCELLED_LOADING.
					if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else if(playlist != null) { // status == FRESH
			        	Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored statically so that later SAVE and EXPAND intents and
				        // getCurrentPlaylist work on it.
				        currentPlaylist = playlist;
				        localIntent.putExtra(EXTRA_FILENAME, filename);
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.a(localIntent);
					} else {
			        	// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed read that left
			        	// status at LOADING. The status name lets receivers tell these cases
			        	// apart.
			        	Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        localIntent.putExtra(EXTRA_STATUS, status.name());
				        localIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.a(localIntent);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				status = PlaylistStatus.SAVING;
				setStatus(status);
				
				final String filenameName = intent.getStringExtra(EXTRA_FILENAME);
											
				savePlaylist(playlist, filenameName);
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist player = null;
				String filenameName = "";
				Playlist playlist = currentPlaylist;
				// The ID is captured now, so error broadcasts still name the source playlist after
				// currentPlaylist is replaced.
				String playlistID = (playlist != null) ? (playlist.id) : null;
				
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				
				if(playlist == null) {
		    		status = PlaylistStatus.ERROR_EXPANDING;
		    		setStatus(status);
		    		broadcastError(null, null);
		    		return;
				}
				
				// A missing resource ID defaults to 0, for which getStringArray throws
				// Resources.NotFoundException.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filenameName = intent.getStringExtra(EXTRA_FILENAME);
				// Because !"".equals(null) is true, a missing filename with the flag set still
				// attempts a save, which savePlaylist turns into ERROR_SAVING. Only an empty
				// filename disables saving.
				final boolean saveAfterExpanding = !"".equals(filenameName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
					if(cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
				            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				            
				            if(expandTask != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
			    		        
								// The expanded playlist keeps the source's ID, name and playback
								// flags; only its tracks come from the resource arrays.
								expandTask.autoStart = playlist.autoStart;
								expandTask.loop = playlist.loop;
								expandTask.shuffle = playlist.shuffle;
								expandTask.repeat = playlist.repeat;
								
								player = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
				            }
						}
					}
				// A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if((expandTask != null && expandTask.isCancelled())) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistID);
				} else if(player != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					// currentPlaylist is switched to the expanded one below.
					AudioService.onPlaylistExpanded(player);
					if(player != null) {
			        	Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is replaced only after AudioService has received the
				        // expanded playlist.
				        currentPlaylist = player;
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, player.id);
				        broadcastManager.a(localIntent);
					}
					// Saving runs after EXPANDED has been broadcast, so status then moves on to
					// SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(player, filenameName);
				} else {
		    		// Reached when getResources returned null or build returned null.
		    		status = PlaylistStatus.ERROR_EXPANDING;
		    		setStatus(status);
		    		broadcastError(null, playlistID);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}

    /**
     * Returns UNKNOWN until a status has been stored. Enum.valueOf would throw for a string that
     * is not a PlaylistStatus name, but saveStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains(STATUS_ID))
    		status = PlaylistStatus.valueOf(preferences.getString(STATUS_ID, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Persists a new status to preferences
     */
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if(editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends the current status field, so callers set the specific error status before calling
	 * this. The filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistID != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.a(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an EXPAND can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Created in onCreate, before any intent is handled, because every broadcast path passes
        // its intent to this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Cancel unfinished load and expand tasks:
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a write in progress is not marked
		// cancelled. The expander is cancelled in any status.
		if(status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the tasks while
		// onHandleIntent is still busy with an earlier request.
		String action = null;
		if(intent != null)
			action = intent.getAction();
		if(action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	        if (expandTask != null) {
	            expandTask.cancel();
	        }
			// stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent is
			// still passed on to super.onStartCommand.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
