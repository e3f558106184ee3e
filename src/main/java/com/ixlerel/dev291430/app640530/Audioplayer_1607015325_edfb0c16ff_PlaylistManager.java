/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving the current playlist.
 * Results go out as local broadcasts. Each status change is also written to shared preferences,
 * where readStatus and the is* helpers read it from any Context. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save intents work on, so one of
 * those steps (or setCurrentPlaylist) must come first. ACTION_CANCEL is caught in onStartCommand
 * on the main thread; it sets a flag and stops the loader or expander that the worker is running,
 * and the worker checks for this after the work returns.
 */
package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev291430.app640530.Playlist.PlaylistExpander;
import com.ixlerel.dev291430.app640530.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607015325_edfb0c16ff_PlaylistManager extends IntentService {

	/** Package shared prefix of actions, ending with a dot **/
	public static String getActionPrefix () {
		// The prefix keeps its trailing dot, so each action constant below is this prefix followed
		// directly by a suffix such as broadcast.ERROR.
		return "com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.";
	}
	
	/** Action for broadcast intent **/
	public final static String ACTION_PLAYLIST_LOADED = getActionPrefix () + "broadcast.PLAYLIST_LOADED";
	
	/** Action for broadcast intent **/
	public final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Action for broadcast intent **/
	public final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
	
	/** Action for broadcast intent **/
	public final static String ACTION_PLAYLIST_SAVED = getActionPrefix () + "broadcast.PLAYLIST_SAVED";
	
	/** Action for broadcast intent **/
	public final static String ACTION_ERROR = getActionPrefix () + "broadcast.ERROR";
	
	/** Extra data for broadcast intent **/
	public final static String EXTRA_STATUS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS";
	
	/** Extra data for intent **/
	public final static String EXTRA_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";
	
	/** Extra data for broadcast intent **/
	public final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Action for intent **/
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix () + "action.LOAD";

	/** Action for intent **/
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix () + "action.SAVE";
	
	/** Action for intent **/
	public static final String ACTION_CANCEL = getActionPrefix () + "action.CANCEL";

	/** Action for intent **/
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix () + "action.EXPAND";
	
	/** Extra data for intent **/
	public final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra data for intent **/
	public final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra data for intent **/
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra data for intent **/
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra data for intent **/
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra data for intent **/
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Creates an intent that loads a playlist from disk. **/
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1607015325_edfb0c16ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; onHandleIntent uses 86400000 ms only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Expander and loader are kept in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel the one the worker is running.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL, and nothing in this class resets it. Once it is true, a later
     * load reports CANCELLED_LOADING and a later expand stops before it starts.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so the playlist stays available between intents and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers; expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	
    public Audioplayer_1607015325_edfb0c16ff_PlaylistManager() {
        super("Audioplayer_1607015325_edfb0c16ff_PlaylistManager");
    }

    @Override
    public void onCreate () {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as soon as an intent arrives, while
    	// onHandleIntent handles queued intents one at a time; checking for cancel here lets it
    	// stop the running job instead of waiting behind it.
    	if (intent != null) {
	        final String action = intent.getAction();	        
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				// Stop a running load.
				if (loader != null) {
		    		loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
		    	}
				// Stop a running expand.
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }    	
    	}
    	// The cancel intent is still passed to the superclass, so it is also queued for
    	// onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and its age passes
	 * the check. Otherwise it returns null, with the reason left in status as STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load, or a failed one with no exception, leaves status as it was.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Only to be called from within a long-running operation in a separate background thread.
		// Loads a playlist-object and returns it, or null if it is stale, missing or unreadable.
		
		loader = new PlaylistLoader();
		if (loader != null) {
	        try {
		        // now is read before the file is loaded, so the time spent reading does not count
		        // toward the age.
		        long now = System.currentTimeMillis();
		        
	        	loader.load(this, filename);
	        	if (!loader.isCancelled()
	        		&& !loader.isFailed()) {

		        	// Example: with maxAgeMillis 1000 and a timestamp 5000 ms before now, age 5000
		        	// > 1000, so the result is STALE and null. A timestamp later than now gives a
		        	// negative age and is also STALE. A maxAgeMillis of 0 or less skips the age
		        	// test.
		        	long age = now - loader.timestamp;
		        	if (maxAgeMillis > 0
		        		&& (age < 0 || age > maxAgeMillis)) {
		        		
		        		setStatus(PlaylistStatus.STALE);
		        		
		        	} else {
	
		        		playlist = loader.toPlaylist(this);
		        		
		        		setStatus(PlaylistStatus.FRESH);
		        		
		        		// AudioService gets the playlist before onHandleIntent sends
		        		// ACTION_PLAYLIST_LOADED.
		        		AudioService.onPlaylistLoaded(playlist);
		        	}
	        	}
	        	
	        } catch (FileNotFoundException fnfe) {
	        	
	        	// A missing file is reported apart from other read errors, so receivers can tell
	        	// them apart through EXTRA_STATUS.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        			        	
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	
	        } 
        }
        
        return playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts ACTION_PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all end at ERROR_SAVING plus ACTION_ERROR carrying the
	 * filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// Only to be called from within a long-running operation in a separate background thread.
		// Saves a playlist-object to disk.
		
		if (playlist != null 
        		&& filename != null
        		&& !"".equals(filename))
        {                                        		                    	
        	setStatus(PlaylistStatus.SAVING);
        	
			// Assigning to the loader field replaces any loader left from a load; onDestroy does
			// not cancel it while status is SAVING.
			loader = new PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
		        
	        try {			                    	
	        	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);

	        	broadcastPlaylistSaved(filename);
	        	
	        	// This return keeps the success path from reaching the error status and broadcast
	        	// below.
	        	return;
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy () {
		// A save in progress is left alone, so stopping the service does not cut a write short; an
		// active or pending load is switched to CANCELLED mode instead.
		if (!(status == PlaylistStatus.SAVING)
			&& loader != null
			&& (loader.isActive() || loader.isPending())) {
			loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null
			&& (expander.isActive() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// LOADING is stored first, so isLoading reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	                               
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                	
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	
                }  else {
                
		            // This runs in a separate background thread.
		            Playlist playlist = loadPlaylist(filename, maxAge);
		            
		            // This is checked before the result is used, so a cancel that arrived during
		            // the load wins even when a playlist came back.
		            if (cancelled
		            	|| (loader != null
		            		&& loader.isCancelled())
			        	||
			        	(expander != null
			        		&& expander.isCancelled())) {
		            	
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	
		            	return;
		            }
		            
		            if (playlist != null) {		            	
		            	if (playlist != null) {
			            	Intent broadcast = new Intent();
			    			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    			// Only a successful load replaces currentPlaylist, which the next
			    			// expand or save will use.
			    			currentPlaylist = playlist;
			    			broadcast.putExtra(EXTRA_FILENAME, filename);
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcastManager.sendBroadcast(broadcast);
		            	}
		            	
		            } else {
		            	Intent broadcast = new Intent();
		            	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		    			// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
		    			// still LOADING when the loader failed without throwing.
		    			broadcast.putExtra(EXTRA_STATUS, status.name()); // status has been set by the called methods.
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
		            }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Without a current playlist the expand fails at once with ERROR_EXPANDING, and
            	// the error broadcast carries neither filename nor playlist id.
            	Playlist playlistOrig = currentPlaylist; // Is actually a non-expanded playlist in this case.
            	if (playlistOrig == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    				
            	} else {
                
	            	String playlistId = playlistOrig.id;
	            	Playlist playlistExp = null;
	            	
	            	// Missing resource ids default to 0; getStringArray throws
	            	// Resources.NotFoundException for an id that does not exist.
	            	int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int resIdDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String filenameSave = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off whatever the flag says. A null filename
	            	// does not, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpand = ("".equals(filenameSave) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	        		if (cancelled) {
	        			playlistExp = null;
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistOrig.id);
	    				return;
	        			
	        		} else if (playlistOrig != null) {
	                	
	        			Resources res = getResources();
	                	if (res != null) {
	                		
	                		expander = new PlaylistExpander(playlistOrig.id, playlistOrig.title);
	                		if (expander != null) {
	                		
								String[] files = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descs = res.getStringArray(resIdDescs);
								String[] types = res.getStringArray(resIdTypes);
								
								expander.description = playlistOrig.description;
								expander.image = playlistOrig.image;
								
								expander.creator = playlistOrig.creator;
								expander.copyright = playlistOrig.copyright;
								
								// expand blocks this worker thread until it finishes or is
								// cancelled from onStartCommand.
								playlistExp = expander
										.expand(files, titles, descs, types)
										.getPlaylist();
	                		}
	                	}
	                }
	        		
	        		// If ACTION_CANCEL arrived meanwhile, the expander stopped early and its result is not valid.
	                if (expander != null && expander.isCancelled()) { 
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	
	                }
	                else if (playlistExp != null) {
		            	// The order is: status EXPANDED, hand the playlist to AudioService,
		            	// replace currentPlaylist and broadcast its id, then save if asked.
		            	// Listeners therefore hear of the expansion before any save result.
		            	setStatus(PlaylistStatus.EXPANDED);

		            	// AudioService is given the expanded playlist.
		            	AudioService.onPlaylistExpanded(playlistExp);							                        	 

		            	if (playlistExp != null) {
			            	Intent broadcast = new Intent();
			    			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    			currentPlaylist = playlistExp;
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExp.id);
			    			broadcastManager.sendBroadcast(broadcast);
		            	}
		            	
						if (saveAfterExpand) {
							// savePlaylist moves status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED is not the final stored status when saving
							// was requested.
							savePlaylist(playlistExp, filenameSave);
						}
	                }
	                else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// savePlaylist sets SAVING again only when playlist and filename are valid; a null
            	// currentPlaylist goes straight from here to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	                                                                  
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));                             
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand().
            }
        }
    }
    
    /**
     * Keeps the field and the shared-preferences copy in step. readStatus reads only the stored
     * copy, so other components see each change.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
		storeStatus(PlaylistStatusKey, status);
    }
    
    private void broadcastPlaylistSaved (String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * EXTRA_STATUS carries the status set just before the call, which tells receivers what kind of
     * error occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
    }    
    
	static private String PlaylistStatusKey = "STATUS";
	private static final String PlaylistManagerPreferencesName = "com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager";
	
	/**
	 * commit writes synchronously before it returns, so a readStatus right after setStatus sees
	 * the new value.
	 */
	private void storeStatus (String key, PlaylistStatus status) {
		// Only to be called from within onHandleIntent().
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PlaylistManagerPreferencesName, MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. A stored name is mapped back with valueOf,
	 * which throws IllegalArgumentException for a name not in PlaylistStatus.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = ctx.getSharedPreferences(PlaylistManagerPreferencesName, MODE_PRIVATE);
		if (playlistManagerPrefs != null
			&& playlistManagerPrefs.contains(PlaylistStatusKey)) {
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PlaylistStatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING);    		
	}

	static boolean isSaving (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING
					|| status == PlaylistStatus.EXPANDING);    		
	}
	
	static boolean isExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist last loaded or expanded by the service, or set with setCurrentPlaylist;
	 * null before any of these.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
}
