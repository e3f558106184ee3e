/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through the static getStatus
 * helpers. The broadcasts carry the same status name. A loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so a load (or setCurrentPlaylist) must
 * come first. A cancel request is seen in onStartCommand as soon as it arrives and flags the
 * active loader and expander.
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

public class Audioplayer_1607015102_7441a01822_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager";

	
	private static final String PREFIX = "com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.";

	/**
	 * Extras use this shorter prefix, unlike actions and broadcasts, so extra keys must be built
	 * from this constant and not from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev291430.app640530.PlaylistManager.";

	
	public static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";
	
	public static final String ACTION_EXPAND = PREFIX
			+ "action.EXPAND";
	
	public static final String ACTION_SAVE = PREFIX
			+ "action.SAVE";
	
	public static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = PREFIX
			+ "broadcast.ERROR";
	
	public static final String STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	
	/**
	 * Carries the PlaylistStatus name in not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX
	        + "extra.STATUS";
	
    /**
     * Load intents built by buildLoadIntent put 0 here, which disables the age check; a load
     * intent without this extra gets one day, 24*60*60*1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

	
	/**
	 * Resource ids of string arrays read during expansion; an absent extra arrives as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when the filename extra is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on cancel and never reset, so it stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * Static so it outlives the service instance; replaced only by a successful load, a successful
	 * expand, or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Explicit intent for this service with a max age of 0, so the loaded playlist is accepted
	 * however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1607015102_7441a01822_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader ends cancelled or finished, when the data is too old, or on an
	 * I/O failure, and sets the matching status on each failure except the first. For example,
	 * with a limit of 86,400,000 and loadedAt 25 hours before now, age is 90,000,000, so the
	 * status becomes STALE and nothing is built. A negative age, from loadedAt lying after now, is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // Taken before the load, so age is measured against the time the request started.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
                // If the loader reports cancelled or finished, nothing is built and the status
                // stays LOADING as the caller set it.
                if (!loader.isCancelled() && !loader.isFinished()) {
                    // A positive maxAgeMillis rejects playlists older than that age
                    long ageMillis = now - loader.loadedAt;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status, so it reflects the last value written even after the service
	 * stopped; a missing key gives UNKNOWN. If the process died mid-step, the in-progress value
	 * remains.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = null;
		
		// Mode 0 is MODE_PRIVATE, matching the mode used when writing.
		prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1607015102_7441a01822_PlaylistManager.currentPlaylist = playlist;
	}
	
	public Audioplayer_1607015102_7441a01822_PlaylistManager() {
		super("Audioplayer_1607015102_7441a01822_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During SAVING the loader is left alone so the write is not interrupted; otherwise an active
	 * or loading loader is marked cancelled. The expander is cancelled whenever it is running or
	 * finished.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isActive() || loader.isLoading())) {
				
				loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}


		if (expander != null && (expander.isRunning() || expander.isFinished()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * carrying the filename. This replaces the loader field, so a cancel or onDestroy during the
	 * save acts on the save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is set first so broadcasts built afterwards read the new status. commit writes
	 * synchronously, so the stored value is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				prefsEditor.commit();
			}
		}
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			String filename = null;
			boolean saveAfterExpanding;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked, so pollers see the busy state at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancellation signals, including one left over from an earlier
				// cancel, wins over a built playlist.
				if (cancelled
						|| (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {

						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one for later expand or save requests.
							Audioplayer_1607015102_7441a01822_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				} else {
					// The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader reported finished without building.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load or expand.
				playlist = currentPlaylist;
				String playlistId = null;

				if (playlist != null) {

					playlistId = playlist.playlistId;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// An id of 0 names no resource, so getStringArray below throws
				// Resources.NotFoundException, which is not caught here.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not "", so saving can still be requested; savePlaylist then
				// rejects it with ERROR_SAVING after the expanded broadcast.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// expansion entirely.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is seeded with the current playlist's entries so expand
						// works from them along with the resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
						if (expander != null) {
							String[] filesAdd = res.getStringArray(filesResId);
							String[] titlesAdd = res
									.getStringArray(titlesResId);
							String[] descriptionsAdd = res
									.getStringArray(descriptionsResId);
							String[] trackTypesAdd = res
									.getStringArray(trackTypesResId);
							
							expander.tracks = playlist.tracks;
							expander.titles = playlist.titles;
							expander.descriptions = playlist.descriptions;
							expander.trackTypes = playlist.trackTypes;
							
							playlist = expander.expand(filesAdd, titlesAdd, descriptionsAdd,
									trackTypesAdd).finish();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				// Catches a cancel that arrived while expand was running; the partly built
				// playlist is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast and before any save.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {

						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1607015102_7441a01822_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(localIntent);
						}

						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist overwrites this with ERROR_SAVING
				// straight away.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The status name is read from the field at send time, so callers must set the status first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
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
