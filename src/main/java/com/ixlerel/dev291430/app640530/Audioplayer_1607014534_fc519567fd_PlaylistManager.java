/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, builds an expanded
 * playlist from string-array resources, and saves a playlist to a file, then reports each result
 * as a local broadcast. onHandleIntent runs queued requests one at a time on the IntentService
 * worker thread. onStartCommand handles a cancel request at once, before it is queued, by flagging
 * the active loader and expander. Each step writes a PlaylistStatus to a volatile field and to
 * private SharedPreferences, so other components can check progress through readStatus and the
 * isLoading, isExpanding and isSaving helpers. The resulting playlist is kept in a static field
 * that expand and save requests read, so a load or a setCurrentPlaylist call must happen before
 * either one.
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

public class Audioplayer_1607014534_fc519567fd_PlaylistManager extends IntentService
{
	/**
	 * PREFIX is the namespace for action and broadcast names, and PREFS_NAME names the preferences
	 * file that holds only the status key.
	 */
	private static final String PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607014534_fc519567fd.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607014534_fc519567fd.PlaylistManager";
	/* Intent actions */
	private static final String ACTION_BASE = PREFIX+"action.";
	private static final String ACTION_LOAD = ACTION_BASE+"LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE+"EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE+"SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";
	/* Intent extras */
	private static final String EXTRA_BASE = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE+"STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	/* Broadcast actions */
	private static final String BROADCAST_ACTION_BASE = PREFIX+"broadcast.";
	public static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_BASE+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_BASE+"PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE+"ERROR";
	
	/**
	 * This field is static so the playlist outlives the service instance, which stops once its
	 * queue is empty; later expand and save requests read from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, this flag stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/* Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Static methods useful to this and outside */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607014534_fc519567fd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist, so a load started from this intent
		// accepts a cached file of any age instead of the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name back
	 * through valueOf, which matches the name() value that saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE))
		{
			String statusName = prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can be
	 * followed by a save in the same request.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Keeps the in-memory status and the persisted status the same. commit() writes synchronously,
	 * so readStatus sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}
	
	private static final String STATUS_PREFERENCE = "STATUS";
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent result = new Intent();
		result.setAction(BROADCAST_ACTION_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}
	
	/**
	 * Adds the current status name, so callers must call setStatus with the specific failure
	 * before calling this method. Null filename or ID values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent result = new Intent();
		result.setAction(BROADCAST_ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(result);
	}
	
	public Audioplayer_1607014534_fc519567fd_PlaylistManager()
	{
		// The string names the worker thread of the IntentService.
		super("Audioplayer_1607014534_fc519567fd_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, which is set before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
        {
            String action = intent.getAction();
            // A cancel request is acted on here because a queued request would wait until the
            // current load or expansion finished.
            if(ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (loader != null)
            	{
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	// The cancel intent is still passed to super below, so it gets queued, and
            	// onHandleIntent then ignores it.
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		/* Interrupt loading unless saving */
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough. It returns null for a
	 * cancelled load, a failed load, a stale file or an I/O error. On cancel or on hasFailed the
	 * status stays LOADING, because no status is set on those paths.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus error;
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms
						// before now, the age is over the limit and the result is STALE. A
						// negative age, from a timestamp in the future, is also stale unless
						// maxAgeMillis is 0 or less.
						long age = now - loader.timestamp;
						if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis))
						{
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.playlistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
				// Returning inside the try block means the error status below is set only after
				// one of the catches.
				return playlist;
			}
			catch (FileNotFoundException fnfe)
			{
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(error);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is missing, the maximum age defaults to one day.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename))
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation is detected either by the flag from onStartCommand or by the
            		// loader's own cancelled state.
            		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            		{
            			if (playlist != null)
                		{
            				if (playlist != null)
            				{
            					Intent result = new Intent();
            					result.setAction(BROADCAST_ACTION_LOADED);
            					result.addCategory(Intent.CATEGORY_DEFAULT);
            					currentPlaylist = playlist;
            					result.putExtra(EXTRA_FILENAME, filename);
            					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            					broadcastManager.sendBroadcast(result);
            				}
                		}
                		else
                		{
                			// The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or
                			// LOADING when the loader failed, which lets receivers tell the cases
                			// apart.
                			Intent result = new Intent();
                			result.setAction(BROADCAST_ACTION_NOT_LOADED);
                			result.addCategory(Intent.CATEGORY_DEFAULT);
                			result.putExtra(EXTRA_STATUS, status.name());
                			result.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(result);
                		}
            		}
            		else
    				{
    					/* Cancelled while loading */
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
            	}
            	else
            	{
            		// A missing or empty filename is reported as a loading error without trying to
            		// read a file.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// The playlist is read once into a local, so a load or expansion that replaces the
            	// static field cannot change it partway through.
            	final Playlist orig = currentPlaylist;
            	if (orig != null)
            	{
            		// Each resource ID defaults to 0 when absent and is passed unchanged to
            		// getStringArray.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns off the follow-up save. A null filename passes this
                	// test, but savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				if (!cancelled)
    				{
    					if (orig != null)
    					{
    						Resources res = getResources();
    						if (res != null)
    						{
    							// The expander keeps the original ID and name, and the creator,
    							// location, info and image are copied over from the original.
    							expander = new Playlist.PlaylistExpander(orig.id, orig.name);
    							if (expander != null)
    							{
    								String[] files = res.getStringArray(filesResId);
    								String[] titles = res.getStringArray(titlesResId);
    								String[] descriptions = res.getStringArray(descriptionsResId);
    								String[] trackTypes = res.getStringArray(trackTypesResId);
    								expander.creator = orig.creator;
    								expander.location = orig.location;
    								expander.info = orig.info;
    								expander.image = orig.image;
    								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
    							}
    						}
    					}
    				}
    				else
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, orig.id);
    					return;
    				}
    				
    				// This catches a cancel that arrives while expand is running, after the
    				// cancelled check above.
    				if (expander != null && expander.isCancelled())
    				{
    					/* Cancelled while expanding */
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, orig.id);
    				}
    				else
    				{
    					if (playlist != null)
                    	{
    						// EXPANDED is set and AudioService is told before the broadcast, and
    						// the static playlist is replaced before receivers get the new ID.
    						setStatus(PlaylistStatus.EXPANDED);
    						AudioService.playlistExpanded(playlist);
    						if (playlist != null)
                			{
                				Intent result = new Intent();
                				result.setAction(BROADCAST_ACTION_EXPANDED);
                				result.addCategory(Intent.CATEGORY_DEFAULT);
                				currentPlaylist = playlist;
                				result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				broadcastManager.sendBroadcast(result);
                			}
                			
                    		// The save runs in the same worker call, so the status moves on from
                    		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    		if (saveAfterExpanding)
                    		{
                    			savePlaylist(playlist, filename);
                    		}
                    	}
                    	else
                    	{
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, orig.id);
                    	}
    				}
            	}
            	else
            	{
            		// An expansion needs a playlist from an earlier load or from
            		// setCurrentPlaylist.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever playlist is current at this moment; a null playlist is reported
        		// as ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	/* Handled in onStartCommand() */
            }
        }
	}
	
	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is assigned to the shared field, so while the status is SAVING,
			// onDestroy leaves it alone instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
