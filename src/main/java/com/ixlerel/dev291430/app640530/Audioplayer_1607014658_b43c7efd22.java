/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and starting it with play, pause, stop,
 * next and previous intents. The playlist is either built straight from resource arrays or, when
 * expandable, loaded from or expanded into a JSON file by the PlaylistManager service, whose
 * results come back as local broadcasts handled by PlaylistManagerReceiver. Playback state,
 * position, now-playing text and errors also come back as local broadcasts, handled by
 * AudioServiceReceiver, which drops them unless the service holds this activity's playlist.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them.
 * Each track's context menu leads to ringtone setting through a write-settings and storage
 * permission flow, sharing, a track info dialog and cache download actions.
 */
package com.ixlerel.dev291430.app640530;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and is passed as all three listeners
 * to PlaylistAdapter in setupAdapter, so row taps arrive in onItemClick and row context menus are
 * filled by onCreateItemContextMenu.
 */
public class Audioplayer_1607014658_b43c7efd22 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

	private int toolbarColor;

	/**
	 * Cancelled with interruption and cleared in onStop, so its loops stop at the next item and
	 * onCancelled runs instead of onPostExecute.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Playlist shown in the list. The PlaylistManager receiver replaces it on load and expand
	 * broadcasts, and onServiceConnected swaps in the service's own instance when both describe
	 * the same playlist, so the list and the service then share one object and its current index.
	 */
	private Playlist currentPlaylist;

	private AudioService audioService;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack
	 * binds again whenever it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. It keeps onStart from binding twice while a
	 * connection is still pending, and makes onStop unbind even when onServiceConnected has not
	 * fired yet.
	 */
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Filled only by cacheServiceConnection. Every use checks it for null, and the download and
	 * delete actions fall back to starting AudioCacheService with an explicit intent when it is
	 * missing.
	 */
	private AudioCacheService audioCacheService;
	private CacheConnection cacheConnection;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Last text written as the track title, kept even when the title view is not found. It is
	 * saved across recreation and compared with the no_track string to decide whether later
	 * updates may overwrite the title.
	 */
	private String statusText;

	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu checks it once it has found the item, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True only on a fresh launch that did not come from a notification; consumed once by
	 * onServiceConnected or setupAdapter, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
	 * autoPlayOnStart and is reset to -1 once it has been acted on.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean retainingInstance;

	/**
	 * True while the track info dialog (id 2) is open; both of that dialog's listeners clear it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means the app title id has not been looked up yet; onCreate resolves it through AppTitles
	 * once and share texts use it as the fallback name.
	 */
	int appTitleId = -1;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Running metadata or stream info fetch; cleared by its own callbacks, by cancelling the
	 * progress dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location of the last live stream whose info request failed. isNewBadUrl compares against it
	 * so the same stream is not queried again, and it survives recreation through the saved
	 * instance state.
	 */
	volatile String lastBadHtml;

	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Sound type request code and track index remembered across the permission dialogs and the
	 * settings screen, because those callbacks only hand back a request code; both return to -1
	 * when the flow ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Shared preferences file holding the repeat and shuffle mode names written by setRepeatMode
	 * and setShuffleMode.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Each value doubles as the runtime permission request code and as the key that picks the
	 * RingtoneManager type once permission is granted.
	 */
	private static final int RINGTONE_REQUEST_PERM   = 1;
	private static final int NOTIF_REQUEST_PERM      = 2;
	private static final int ALARM_REQUEST_PERM      = 3;

	private static final String FILE_EXTERNAL_STORAGE_MOUNTED = "mounted";

	/**
	 * Same file name is passed for load, save and expand, so all three PlaylistManager actions
	 * work on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1607014658_b43c7efd22_playlist.json";

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new mode message replaces the one still showing instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyColorTheme when the toolbar theme attribute resolves or a swatch foreground
	 * colour arrives; the indicators and controls are tinted from these two fields.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Feature switches checked both when the context menu is built and again when an item is
	 * chosen; shareMenuEnabled governs the toolbar share action instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity; task callbacks use it to do dialog work there.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Actions registered in onStart for AudioServiceReceiver; the receiver tells them apart by
	 * comparing the intent action against these strings.
	 */
	private static final String StateChangeBroadcast    =
			"com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED";
	private static final String PositionChangeBroadcast =
			"com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED";
	private static final String NowPlayingBroadcast 	=
			"com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TrackChangeBroadcast    =
			"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED";
	private static final String ErrorBroadcast          =
			"com.ixlerel.dev291430.app640530.broadcast.ERROR";

	/**
	 * Action sent by loadPlaylistFile; the manager answers with one of the broadcasts below.
	 */
	private static final String LoadPlaylistAction      =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.action.LOAD";

	/**
	 * PlaylistManager results registered in onStart for PlaylistManagerReceiver.
	 */
	private static final String PlaylistLoadedBroadcast     =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistNotLoadedBroadcast  =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistSavedBroadcast      =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistExpandedBroadcast   =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistErrorBroadcast      =
			"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.broadcast.ERROR";

	// toggles the current time view while playback is paused
	private Blinker blinker = new Blinker( new Runnable() {
		@Override
		public void run() {
			// Each run flips the view: with blinkVisible starting false the first run hides the
			// time and the next shows it again, so repeated runs make it blink. Nothing happens
			// until the time view has been looked up.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = ! blinkVisible;
			}
		}
	} );

	/**
	 * Once-a-second position loop. Each run copies the service position into the seek bar and time
	 * label, and reposts itself only while the service reports playing, so after a pause or stop
	 * it ends until updateTrackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					} else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Only place that fills audioCacheService; on connect it also tells the cache service which
	 * files hold the shared audio cache and this activity's cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheBound = true;
			audioCacheService.setAudioCacheFile( "audio_cache.dat" );
			audioCacheService.setActivityCacheFile( "Audioplayer_1607014658_b43c7efd22_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Runs once the bound AudioService is available: it refreshes the controls, reconciles the
	 * service's playlist with the one shown here, and then carries out any auto-play requested at
	 * launch.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;
			// Called first so the seek bar, times and buttons reflect whatever the service is
			// already doing.
			updateTrackUi();
			if ( audioService != null ) {
				// A paused session on this playlist resumes the blinking time display, which was
				// not running while unbound.
				if ( isPlayingCurrentPlaylist() ) {
					if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			}
			if ( currentPlaylist != null ) {
				if ( audioService != null ) {
					// An empty service takes the activity's playlist without auto-starting; a
					// service already on the same playlist keeps its own instance, which the
					// activity and adapter then adopt so both show the service's current index.
					Playlist serviceList = audioService.getPlaylist();
					if ( serviceList == null
							|| serviceList.size() == 0 ) {
						audioService.setPlaylist( currentPlaylist );
						audioService.retryCount = 0;
						audioService.setAutoStart( false );
					} else if ( currentPlaylist.isSameAs( serviceList ) ) {
						currentPlaylist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoStart( false );

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( serviceList );
						}
					}
					// Auto-play never interrupts another session: it is allowed only when the
					// service is stopped, or paused on a different playlist. For example, a
					// service paused on this very playlist gives false, so the paused track stays
					// paused.
					final boolean canAutoPlay = audioService.isStopped()
							|| ( audioService.isPaused()
									&& ! currentPlaylist.isSameAs( audioService.getPlaylist() ) );
					// Both auto-play requests are cleared whether or not they ran, so a later
					// reconnect after onStop and onStart does not restart playback.
					if ( pendingAutoPlayTrack >= 0 ) {
						if ( canAutoPlay ) {
							playTrack( pendingAutoPlayTrack );
						}
						pendingAutoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if ( autoPlayOnStart ) {
						if ( canAutoPlay ) {
							playTrack( 0 );
						}
						autoPlayOnStart = false;
					}
				}
			}
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
		}
	};

	/**
	 * viewId is the row's playlist index and becomes each menu item's id; the group id (1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info) tells onContextItemSelected which
	 * action to run. Nothing is added for an index the playlist rejects.
	 */
	@Override
	public void onCreateItemContextMenu( final ContextMenu menu, final int viewId ) {
		if ( currentPlaylist != null ) {
			if ( currentPlaylist.isValidIndex( viewId ) ) {
				AudioItem item = currentPlaylist.get( viewId );
				if ( item != null ) {
					menu.setHeaderTitle( item.title );
					// Track info is offered only for a row that resolves to an item; otherwise the
					// header falls back to the generic menu title.
					menu.add( 6, viewId, 0, R.string.audio_context_menu_track_info );
				} else {
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}
				// The ringtone entry also needs hasPhoneService, because setSound refuses the
				// ringtone type on devices without a phone radio.
				if ( ringtoneEnabled && hasPhoneService() ) {
					menu.add( 1, viewId, 0, R.string.audio_context_menu_ringtone );
				}
				if ( notificationEnabled ) {
					menu.add( 2, viewId, 0, R.string.audio_context_menu_notification_sound );
				}
				if ( alarmEnabled ) {
					menu.add( 3, viewId, 0, R.string.audio_context_menu_alarm_sound );
				}
				if ( shareEnabled ) {
					menu.add( 4, viewId, 0, R.string.audio_context_menu_share );
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with what the
	 * service is playing, in the background. It returns true when any record changed so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audioplayer_1607014658_b43c7efd22 activity;

		@Override
		protected Boolean doInBackground( Void... params ) {
			boolean result = false;
			if ( activity.currentPlaylist != null ) {
				if ( activity.audioCacheService != null ) {
					// Both settings are read once per run. File existence is computed only when
					// verifyFiles returned true and the record names a file; otherwise found stays
					// false.
					final boolean removeFile = CacheSettings.verifyFiles();
					final boolean retryDownloads = CacheSettings.retryDownloads();
					if ( activity.audioService != null ) {
						// When another playlist is playing, currentItem is AudioItem.empty(), so
						// isCurrentItem is computed against an empty item and the current-item
						// states below are not applied.
						final boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs( activity.audioService.getPlaylist() );
						final AudioItem currentItem = isCurrentPlaylist
								? activity.audioService.getCurrentItem()
								: AudioItem.empty();
						final int size = activity.currentPlaylist.size();
						for ( int i = 0; i < size && ! isCancelled(); i++ ) {
							AudioItem item = activity.currentPlaylist.get( i );
							if ( item != null ) {
								String id = item.location;
								final boolean isCurrentItem = item.isSameAs( currentItem );
								// Only items that already have a cache record are reconciled; the
								// rest are left untouched.
								if ( activity.audioCacheService.contains( id ) ) {
									CacheItem cacheItem = activity.audioCacheService.getItem( id );
									// A record flagged cached whose file is not found is unflagged
									// and marks the list for a refresh.
									if ( cacheItem.cached ) {
										boolean found = false;
										if ( removeFile ) {
											if ( activity.audioCacheService != null ) {
												final String cacheFile = cacheItem.fileName;
												if ( cacheFile != null && cacheFile.length() > 0 ) {
													found = new File( activity.audioCacheService.getCacheFilePath( cacheFile ) ).exists();
												}
											}
										}
										if ( ! found ) {
											activity.audioCacheService.setCached( id, false );
											result = true;
										}
									} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
										boolean found = false;
										if ( removeFile ) {
											if ( activity.audioCacheService != null ) {
												final String cacheFile = cacheItem.fileName;
												if ( cacheFile != null && cacheFile.length() > 0 ) {
													found = new File( activity.audioCacheService.getCacheFilePath( cacheFile ) ).exists();
												}
											}
										}
										if ( found ) {
											activity.audioCacheService.setCached( id, true );
										} else {
											activity.audioCacheService.setState( id, CacheItem.CacheState.NONE );
										}
										result = true;
									}
									// QUEUED records are queued for download again when
									// retryDownloads is on, but only for cacheable, non-live
									// items. PLAYING or STREAMING records belonging to any item
									// other than the service's current one are reset to STOPPED.
									final CacheItem.CacheState cacheState = cacheItem.state;
									if ( retryDownloads
											&& cacheState == CacheItem.CacheState.QUEUED ) {
										if ( item.isCacheable() ) {
											if ( ! item.type.isLiveStream() ) {
												activity.audioCacheService.queueDownload( item.location );
											}
										}
									} else if ( cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING ) {

										if ( ! isCurrentPlaylist
												|| ! isCurrentItem ) {

											activity.audioCacheService.setState( id, CacheItem.CacheState.STOPPED );
											result = true;
										}
									}
								}
								// The service's current item is then stamped STREAMING, PLAYING or
								// PAUSED from the live service state, so the row matches playback
								// even when it has no earlier record.
								if ( isCurrentPlaylist && isCurrentItem ) {
									if ( activity.audioService.isPlaying() ) {
										if ( activity.audioService.isStreaming() ) {
											activity.audioCacheService.setState( id, CacheItem.CacheState.STREAMING );
											result = true;
										} else {
											activity.audioCacheService.setState( id, CacheItem.CacheState.PLAYING );
											result = true;
										}
									} else if ( activity.audioService.isPaused() ) {
										activity.audioCacheService.setState( id, CacheItem.CacheState.PAUSED );
										result = true;
									}
								}
							}
						}
					} else {
						// Without a bound audio service only the file checks run; no playback
						// states are written here.
						final int size = activity.currentPlaylist.size();
						for ( int i = 0; i < size && ! isCancelled(); i++ ) {
							AudioItem item = activity.currentPlaylist.get( i );
							if ( item != null ) {
								String id = item.location;
								if ( activity.audioCacheService.contains( id ) ) {
									CacheItem cacheItem = activity.audioCacheService.getItem( id );
									if ( cacheItem.cached ) {
										boolean found = false;
										if ( removeFile ) {
											if ( activity.audioCacheService != null ) {
												final String cacheFile = cacheItem.fileName;
												if ( cacheFile != null && cacheFile.length() > 0 ) {
													found = new File( activity.audioCacheService.getCacheFilePath( cacheFile ) ).exists();
												}
											}
										}
										if ( ! found ) {
											activity.audioCacheService.setCached( id, false );
										} else {
											// Cached and present on disk: nothing changed, so
											// continue skips setting result.
											continue;
										}
									} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
										boolean found = false;
										if ( removeFile ) {
											if ( activity.audioCacheService != null ) {
												final String cacheFile = cacheItem.fileName;
												if ( cacheFile != null && cacheFile.length() > 0 ) {
													found = new File( activity.audioCacheService.getCacheFilePath( cacheFile ) ).exists();
												}
											}
										}
										if ( found ) {
											activity.audioCacheService.setCached( id, true );
										} else {
											activity.audioCacheService.setState( id, CacheItem.CacheState.NONE );
										}
									} else {
										// Any other state is left alone and does not count as a
										// change.
										continue;
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// The redraw happens only for an uncancelled run that reported a change.
			if ( ! isCancelled() && result && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			//do nothing
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audioplayer_1607014658_b43c7efd22_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * A swatch of -1 leaves the controls bar colour unchanged; the foreground colour is always
	 * passed on to applyColorTheme, which treats -1 as a request to use the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int foregroundColor ) {
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById( R.id.music_controls );
			if ( view != null ) {
				view.setBackgroundColor( toolbarColor );
			}
		}
		applyColorTheme( foregroundColor );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audioplayer_1607014658_b43c7efd22_activity_title );

		// The controls bar starts as a ViewStub with id music_controls; with NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout, which later lookups by that id
		// rely on.
		final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if ( viewStub != null ) {
			viewStub.setLayoutResource( R.layout.music_controls );
			viewStub.setInflatedId( View.NO_ID );
			View inflated = viewStub.inflate();
			if ( inflated == null ) {
				viewStub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		final ImageButton prev = (ImageButton) findViewById( R.id.prev );
		if ( prev != null ) {
			prev.setOnClickListener( this );
		}
		final ImageButton next = (ImageButton) findViewById( R.id.next );
		if ( next != null ) {
			next.setOnClickListener( this );
		}

		final ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( indicatorShuffle != null ) {
			indicatorShuffle.setOnClickListener( this );
		}
		final ImageButton indicatorRepeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( indicatorRepeat != null ) {
			indicatorRepeat.setOnClickListener( this );
		}

		// The recycler view is required: it is used below without a null check, and many methods
		// call getAdapter on it.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appTitleId == -1 ) {
			appTitleId = AppTitles.getTitleId( this );
		}

		// Local flag that becomes true when a track info dialog was showing or a fetch was in
		// progress; it only affects how old a stored playlist may be in the load below.
		boolean showTrackInfo = false;
		if ( savedInstanceState != null ) {
			showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = showTrackInfo;

			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// A saved trackInfoItem means a fetch was interrupted by recreation; the field is
			// restored so the progress dialog can start the fetch again.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null ) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// A notification launch or a recreation never auto-plays; only the explicit AutoPlayTrack
		// index from the intent can still start a track.
		boolean fromNotification = false;
		final Intent i = getIntent();
		if ( i != null ) {
			pendingAutoPlayTrack = i.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = i.getBooleanExtra( "fromNotification", false );
		}
		autoPlayOnStart = savedInstanceState == null && ! fromNotification;

		// When isRunning reports false the playlist is produced here; otherwise the manager's
		// pending result arrives through PlaylistManagerReceiver once onStart registers it.
		if ( ! Audioplayer_1607014658_b43c7efd22_PlaylistManager.isRunning( this ) ) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audioplayer_1607014658_b43c7efd22_track_types,
					R.array.Audioplayer_1607014658_b43c7efd22_track_files );

			if ( playlistExpandable ) {
				needRefreshAction = true;

				// A fresh launch accepts a stored playlist file up to 86400000 ms (24 hours) old;
				// while a track info dialog or fetch is being restored, 0 is passed instead.
				final long maxAge = ( ! showingTrackInfo && ! showTrackInfo )
						? 86400000L
						: 0L;
				loadPlaylistFile( maxAge );
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the saved modes, and the adapter is set up at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.name = "Audioplayer_1607014658_b43c7efd22/playlist_5";
				final Playlist.PlaylistExpander resources = expander.fromResources( this,
						R.array.Audioplayer_1607014658_b43c7efd22_track_files,
						R.array.Audioplayer_1607014658_b43c7efd22_track_titles,
						R.array.Audioplayer_1607014658_b43c7efd22_track_descriptions,
						R.array.Audioplayer_1607014658_b43c7efd22_track_types );
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.className = getClass().getName();
				currentPlaylist = resources.build();

				setupAdapter();
			}
		} else {
			// On recreation these flags came back from the bundle, so they are recomputed only on
			// a fresh launch.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audioplayer_1607014658_b43c7efd22_track_types,
						R.array.Audioplayer_1607014658_b43c7efd22_track_files );
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh progress while an expansion is still running; the expanded or
			// error broadcast stops it.
			if ( Audioplayer_1607014658_b43c7efd22_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take colours from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyColorTheme( -1 );
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position, player state and current track are written on every pause so
		// setupAdapter can scroll back later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status runs expansion
		// again and a SAVED status reloads the file with the 24-hour maximum age; other statuses
		// leave the list as it is.
		if ( playlistExpandable ) {
			AdManager.refresh();
			final PlaylistStatus status = Audioplayer_1607014658_b43c7efd22_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistFile( 86400000L );
			}
		}
	}

	@Override
	public void onDelayedAdLoad( ) {
		super.onDelayedAdLoad();

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );
		// Binding happens at most once per start; a pending request is left alone until
		// onServiceConnected fires.
		if ( ! serviceBound ) {
			if ( ! serviceBindRequested ) {
				serviceBindRequested = true;
				// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
				// creates the service if it is not already running.
				Intent audioIntent = new Intent( "com.ixlerel.dev291430.app640530.audio.action.START", null,
						this, AudioService.class );
				audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0 );
				bindService( audioIntent, serviceConnection, Context.BIND_AUTO_CREATE );
			} // else wait for bind
		} // else already bound

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so every onStart/onStop pair registers once and unregisters once.
		if ( audioServiceReceiver == null ) {
			final IntentFilter f = new IntentFilter();

			f.addAction( StateChangeBroadcast );
			f.addAction( NowPlayingBroadcast );
			f.addAction( PositionChangeBroadcast );
			f.addAction( TrackChangeBroadcast );
			f.addAction( ErrorBroadcast );
			f.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, f );
			}
		}

		if ( ringtoneReceiver == null ) {
			final IntentFilter f = new IntentFilter();

			f.addAction( "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET" );
			f.addAction( "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR" );
			f.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, f );
			}
		}

		if ( playlistReceiver == null ) {
			final IntentFilter fPlax = new IntentFilter();
			fPlax.addAction( PlaylistLoadedBroadcast );
			fPlax.addAction( PlaylistNotLoadedBroadcast );
			fPlax.addAction( PlaylistSavedBroadcast );
			fPlax.addAction( PlaylistExpandedBroadcast );
			fPlax.addAction( PlaylistErrorBroadcast );
			fPlax.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistReceiver, fPlax );
			}
		}
		// On a fresh start this usually runs before the service connects, showing the disabled
		// no-track state until onServiceConnected calls it again.
		updateTrackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are written back through the manager on every stop unless it is
		// already saving.
		if ( playlistExpandable ) {
			if ( ! Audioplayer_1607014658_b43c7efd22_PlaylistManager.isSaving( this ) ) {
				savePlaylist();
			}
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds even when only a request is pending, and clears both flags so the next onStart
		// binds afresh.
		if ( serviceBound || serviceBindRequested ) {
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Dropping these cached views makes the next updateTrackUi and setTrackTitle look them up
		// again; a null titleView also lets updateTrackUi rewrite the title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels any running track info task and drops the item and service references; unbinding
		// has already happened in onStop.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// With sharing on, the share action is forced into the toolbar with its icon; otherwise it
		// is removed from the menu.
		if ( shareMenuEnabled ) {
			MenuItem shareMenu = menu.findItem( R.id.share );
			if ( shareMenu != null ) {
				shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
					shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenu.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed starts now that refreshItem is known.
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
			if ( shuffleMenu != null ) {
				SubMenu shuffleSub = shuffleMenu.getSubMenu();
				if ( shuffleSub != null ) {
					// Shuffle submenu: SEQUENTIAL checks the off entry and any other mode checks
					// the on entry; nothing is checked below Honeycomb.
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					MenuItem checkItem = shuffleSub.findItem(
							( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
									? R.id.shuffle_mode_off
									: R.id.shuffle_mode_on
					);
					if ( checkItem != null ) {
						checkItem.setChecked( true );
					}
				}
			}
			MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
			if ( repeatMenu != null ) {
				SubMenu repeatSub = repeatMenu.getSubMenu();
				if ( repeatSub != null ) {
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					int item = R.id.repeat_mode_off;
					// Repeat submenu: the three modes map one-to-one onto the off, single and all
					// entries, with off as the default.
					switch ( repeatMode ) {
						case OFF:         item = R.id.repeat_mode_off; break;
						case ONE_TRACK:   item = R.id.repeat_mode_single; break;
						case ALL_TRACKS:  item = R.id.repeat_mode_all; break;
					}
					MenuItem checkItem = repeatSub.findItem( item );
					if ( checkItem != null ) {
						checkItem.setChecked( true );
					}
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if ( trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The dialog's scroll offset is read live from its scroll view, and only while the dialog
		// is open, so reopening restores the same place.
		if ( showingTrackInfo ) {
			if ( trackInfoView != null ) {
				final View scrollView = trackInfoView.findViewById( R.id.scrollview );
				if ( scrollView != null ) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );

		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState ) {
		super.onRestoreInstanceState( inState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
			// Dialog 2 inflates audio_track_info into trackInfoView, which onPrepareDialog fills
			// each time it is shown; both listener objects passed in the chain clear
			// showingTrackInfo when invoked.
			case 2:
				// Track Info Dialog
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.c.a( this )
						.a()
						.a( trackInfoView )
						.a( new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int id ) {

								showingTrackInfo = false;
							}
						} )
						.a( new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel( DialogInterface dialog ) {

								showingTrackInfo = false;
							}
						} )
						.b();
				break;
			// Dialog 3 is an indeterminate progress dialog shown while track info is fetched;
			// onPrepareDialog starts that fetch.
			case 3:
				final ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				// Cancelling the progress dialog cancels the running task and removes the dialog
				// so it is built fresh the next time.
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialog ) {

						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		// Dialog 2 only fills views from the trackInfo fields; dialog 3 is where the fetch starts,
		// so each showDialog(3) begins a new fetch for trackInfoItem.
		switch ( id ) {
			case 2:
				if ( showingTrackInfo ) {
					if ( trackInfoView != null ) {
						final TextView titleText = (TextView) trackInfoView
								.findViewById( R.id.title_text );
						if ( titleText != null ) {
							// An empty or null title falls back to the track_has_no_title string.
							titleText.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
									? trackInfoTitle
									: getString( R.string.track_has_no_title ) );
						}

						final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
						final View artistLine = trackInfoView.findViewById( R.id.artist_line );
						final TextView artistText = (TextView)
								trackInfoView.findViewById( R.id.artist_text );
						// Each optional row's heading, line and text views are shown only when its
						// string is non-empty and set to GONE otherwise; album, year, shoutcast
						// and description follow the same pattern.
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
							if ( artistHeading != null ) {
								artistHeading.setVisibility( View.VISIBLE );
							}
							if ( artistLine != null ) {
								artistLine.setVisibility( View.VISIBLE );
							}

							if ( artistText != null ) {
								artistText.setText( trackInfoArtist );
								artistText.setVisibility( View.VISIBLE );
							}
						} else {
							if ( artistHeading != null ) {
								artistHeading.setVisibility( View.GONE );
							}
							if ( artistLine != null ) {
								artistLine.setVisibility( View.GONE );
							}

							if ( artistText != null ) {
								artistText.setVisibility( View.GONE );
							}
						}

						final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						final View albumLine = trackInfoView.findViewById( R.id.album_line );
						final TextView albumText = (TextView)
								trackInfoView.findViewById( R.id.album_text );
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
							if ( albumHeading != null ) {
								albumHeading.setVisibility( View.VISIBLE );
							}
							if ( albumLine != null ) {
								albumLine.setVisibility( View.VISIBLE );
							}

							if ( albumText != null ) {
								albumText.setText( trackInfoAlbum );
								albumText.setVisibility( View.VISIBLE );
							}
						} else {
							if ( albumHeading != null ) {
								albumHeading.setVisibility( View.GONE );
							}
							if ( albumLine != null ) {
								albumLine.setVisibility( View.GONE );
							}

							if ( albumText != null ) {
								albumText.setVisibility( View.GONE );
							}
						}

						final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						final View yearLine = trackInfoView.findViewById( R.id.year_line );
						final TextView yearText = (TextView)
								trackInfoView.findViewById( R.id.year_text );
						if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
							if ( yearHeading != null ) {
								yearHeading.setVisibility( View.VISIBLE );
							}
							if ( yearLine != null ) {
								yearLine.setVisibility( View.VISIBLE );
							}

							if ( yearText != null ) {
								yearText.setText( trackInfoYear );
								yearText.setVisibility( View.VISIBLE );
							}
						} else {
							if ( yearHeading != null ) {
								yearHeading.setVisibility( View.GONE );
							}
							if ( yearLine != null ) {
								yearLine.setVisibility( View.GONE );
							}

							if ( yearText != null ) {
								yearText.setVisibility( View.GONE );
							}
						}

						final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
						final TextView shoutcastText = (TextView)
								trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
							if ( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility( View.VISIBLE );
							}
							if ( shoutcastLine != null ) {
								shoutcastLine.setVisibility( View.VISIBLE );
							}
							if ( shoutcastText != null ) {
								shoutcastText.setText( trackInfoShoutcast );
								shoutcastText.setVisibility( View.VISIBLE );
							}
						} else {
							if ( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility( View.GONE );
							}
							if ( shoutcastLine != null ) {
								shoutcastLine.setVisibility( View.GONE );
							}
							if ( shoutcastText != null ) {
								shoutcastText.setVisibility( View.GONE );
							}
						}

						final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
						final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
						final TextView descriptionText = (TextView)
								trackInfoView.findViewById( R.id.description_text );
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
							if ( descriptionHeading != null ) {
								descriptionHeading.setVisibility( View.VISIBLE );
							}
							if ( descriptionLine != null ) {
								descriptionLine.setVisibility( View.VISIBLE );
							}
							if ( descriptionText != null ) {
								descriptionText.setText( trackInfoDescription );
								descriptionText.setVisibility( View.VISIBLE );

								// Posted so the saved offset is applied after the view has laid
								// out its new text; the offset is only restored when a description
								// is shown.
								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null ) {
									scrollView.post( new Runnable() { public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}});
								}
							}
						} else {
							if ( descriptionHeading != null ) {
								descriptionHeading.setVisibility( View.GONE );
							}
							if ( descriptionLine != null ) {
								descriptionLine.setVisibility( View.GONE );
							}
							if ( descriptionText != null ) {
								descriptionText.setVisibility( View.GONE );
							}
						}
					}
				}
				break;
			// Starts the fetch behind the progress dialog: live streams query stream statistics,
			// assets and other files read tag metadata, and every path ends by closing dialog 3
			// and opening dialog 2.
			case 3: {
				// Captured locally because the callbacks null trackInfoItem before they use the
				// item.
				final AudioItem getting = trackInfoItem;
				if ( getting != null ) {
					if ( getting.type.isLiveStream() ) {
						// A stream whose location equals lastBadHtml has already failed once, so
						// it skips the network and shows empty statistics straight away.
						if ( isNewBadUrl( getting.location ) ) {
							trackInfoItem = getting;
							final StreamInfoTaskListener l = new StreamInfoTaskListener() {

								@Override
								public void onStreamInfo( int responseCode, StreamStats stats ) {

									trackInfoTask = null;
									trackInfoItem = null;
									if ( handler != null ) {
										showTrackInfo( getting, stats );
									}
								}

								@Override
								public void onFailed() {

									// Remembering the failed location makes the next info request
									// for this stream skip the network.
									lastBadHtml = getting.location;

									trackInfoTask = null;
									trackInfoItem = null;
									if ( handler != null ) {
										showTrackInfo( getting, StreamStats.empty() );
									}
								}
							};
							final StreamInfoTask streamTask = new StreamInfoTask( l );
							trackInfoTask = streamTask;
							streamTask.execute( getting.location );
						} else {
							showTrackInfo( getting, StreamStats.empty() );
						}
					} else {
						// Non-live tracks read tag metadata; the same listener serves the asset
						// and the file task.
						trackInfoItem = getting;

						final FileMetadataTaskListener fileListener = new FileMetadataTaskListener() {

							@Override
							public void onMetadata( int result, String title, String artist,
									String album, String year ) {

								removeDialog( 3 );

								// Empty tag values fall back to the playlist title for the title
								// and to empty strings for artist, album and year; the shoutcast
								// section is always empty for files.
								trackInfoTitle = ( title != null && title.length() > 0 )
										? title : getting.title;
								trackInfoArtist = (artist != null && artist.length() > 0 )
										? artist : "";
								trackInfoAlbum = ( album != null && album.length() > 0 )
										? album : "";
								trackInfoYear = ( year != null && year.length() > 0 )
										? year : "";

								trackInfoShoutcast = "";

								trackInfoDescription = getting.description;
								trackInfoScrollY = 0; // scroll to top

								showingTrackInfo = true;
								showDialog( 2 );

								trackInfoTask = null;
								trackInfoItem = null;
							}

							@Override
							public void onFailed() {

								trackInfoTask = null;
								trackInfoItem = null;

								// The fallback dialog is posted to the handler and shows only the
								// playlist's title and description.
								if ( handler != null ) {
									handler.post( new Runnable() {

										@Override
										public void run() {

											removeDialog( 3 );

											trackInfoTitle = getting.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";

											trackInfoShoutcast = "";

											trackInfoDescription = getting.description;
											trackInfoScrollY = 0; // scroll to top

											showingTrackInfo = true;
											showDialog( 2 );
										}
									} );
								}
							}
						};

						// Assets are opened through the asset manager and the descriptor is handed
						// to the task; other locations go to FileMetadataTask as a path string.
						if ( getting.isAsset() ) {
							final AssetFileDescriptorTask assetTask = new AssetFileDescriptorTask( fileListener );
							trackInfoTask = assetTask;
							try {
								String filename = getting.location;
								// A non-empty playlist folder prefixes the asset name; for example
								// folder music and location a.mp3 open music/a.mp3.
								final String folder = currentPlaylist.folder;
								if ( folder != null
										&& ! "".equals( folder ) ) {
									filename = folder + "/" + filename;
								}
								assetTask.execute( getAssets().openFd( filename ) );
							} catch ( IOException e ) {
								e.printStackTrace();

								// If the asset cannot be opened, the task never runs and the same
								// fallback dialog with title and description only is posted
								// instead.
								trackInfoTask = null;
								trackInfoItem = null;
								if ( handler != null ) {
									handler.post( new Runnable() {

										@Override
										public void run() {

											removeDialog( 3 );

											trackInfoTitle = getting.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";

											trackInfoShoutcast = "";

											trackInfoDescription = getting.description;
											trackInfoScrollY = 0; // scroll to top

											showingTrackInfo = true;
											showDialog( 2 );
										}
									} );
								}
							}
						} else {
							final FileMetadataTask fileTask = new FileMetadataTask( fileListener );
							trackInfoTask = fileTask;
							fileTask.execute( getting.location );
						}
					}
				} else {
					// Nothing to fetch: the progress dialog is just removed, through a post so it
					// happens after the current prepare call returns.
					if ( handler != null ) {
						handler.post( new Runnable() {

							@Override
							public void run() {

								removeDialog( 3 );
							}
						} );
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;

		switch ( item.getItemId() ) {
			case R.id.share:
				String trackTypeDesc = "";
				// With a service track the text is listening_to applied to the now-playing text,
				// unless that text is the no_track string; if the current item is a link, its
				// location is appended after a space.
				if ( audioService != null && audioService.hasTrack() ) {
					final String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0
							&& ! title.equals( getString( R.string.no_track ) ) ) {

						trackTypeDesc = getString( R.string.listening_to, title );
					}

					AudioItem urlItem = audioService.getCurrentItem();
					if ( urlItem != null && urlItem.isLink() ) {
						if ( trackTypeDesc.length() > 0 ) {
							trackTypeDesc += " ";
						}
						trackTypeDesc += urlItem.location;
					}
				} else {
					// Without a service track, the playlist's current item, if any, is described
					// by buildListeningText.
					if ( currentPlaylist != null
							&& currentPlaylist.getCurrentIndex() != -1 ) {

						trackTypeDesc = buildListeningText( currentPlaylist.getCurrent() );
					}
				}
				String layoutContentDesc = trackTypeDesc;

				// If nothing could be described, the share text names the app title instead.
				if ( layoutContentDesc.length() == 0 ) {
					layoutContentDesc = getString( R.string.listening_to,
							AppTitles.getTitle( this, appTitleId ) );
				}

				Intent share = new Intent( android.content.Intent.ACTION_SEND );
				share.setType( "text/plain" );

				share.putExtra( android.content.Intent.EXTRA_TEXT, layoutContentDesc );
				startActivity( share );

				handled = true;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					// The stop request goes to the service as an intent with its own stop action,
					// so it is handled like any other start command.
					final Intent i = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( i );
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only ever shows the no_current_track toast.
				Toast.makeText( this, R.string.no_current_track,
						Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
				// save list position
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// Shuffle Mode
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			// Repeat Mode
			case R.id.repeat_mode_off:
				// Repeat choices are applied and reported handled only when a playlist exists.
				if ( currentPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( currentPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( currentPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onClick( final View v ) {
		if ( v == null ) {
			return;
		}

		final int id = v.getId();

		// Hands the activity's playlist to the service before starting the play action, so the
		// service plays from this list at its current index, or 0 when there is no playlist.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( currentPlaylist );
				audioService.retryCount = 0;

				final Intent intent = new Intent( audioService.getPlayAction(), null,
						this, audioService.getClass() );
				intent.putExtra( "com.ixlerel.dev291430.app640530.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0 );
				intent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				final Intent i = new Intent( audioService.getPauseAction(), null,
						this, audioService.getClass() );
				startService( i );
				return;
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				final Intent i = new Intent( audioService.getStopAction(), null,
						this, audioService.getClass() );
				startService( i );
				return;
			}
		} else if ( id == R.id.prev ) {
			// When the service holds this playlist the previous action goes to the service;
			// otherwise only the local selection moves and the list is redrawn, without starting
			// playback.
			if ( isPlayingCurrentPlaylist() ) {
				final Intent prev = new Intent( audioService.getPreviousAction(), null,
						this, audioService.getClass() );
				startService( prev );
			} else {
				if ( currentPlaylist != null ) {
					currentPlaylist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText( this,
							R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			return;
		} else if ( id == R.id.next ) {
			// Same split as previous: service action when this playlist is loaded in the service,
			// otherwise a manual advance of the local selection only.
			if ( isPlayingCurrentPlaylist() ) {
				final Intent next = new Intent( audioService.getNextAction(), null,
						this, audioService.getClass() );
				startService( next );
			} else {
				if ( currentPlaylist != null ) {
					currentPlaylist.next( Playlist.AdvanceReason.MANUAL );
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText( this,
							R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			return;
		} else if ( id == R.id.indicator_shuffle ) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
			// mode in a toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch ( repeatMode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
					break;
			}
			return;
		}
	}

	/**
	 * Menu item ids are playlist indexes set in onCreateItemContextMenu and group ids select the
	 * action; an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int id = item.getItemId();
		if ( id != -1 ) {
			int groupId = item.getGroupId();
			// Group 6 is track info and is handled in the else branch below; every other group
			// goes through this switch.
			if ( groupId != 6 ) {
				Intent i = null;
				switch ( groupId ) {
					case 1: // Ringtone
						// If system settings are already writable the flow goes straight to the
						// storage permission step; otherwise the write-settings screen is
						// requested first and onActivityResult resumes from there.
						if ( ringtoneEnabled ) {
							if ( canWriteSettings() ) {
								setSoundWithPermission( RINGTONE_REQUEST_PERM, id );
							} else {
								requestWriteSettingsPermission( RINGTONE_REQUEST_PERM, id );
							}
						}
						break;
					case 2: // Notification
						if ( notificationEnabled ) {
							if ( canWriteSettings() ) {
								setSoundWithPermission( NOTIF_REQUEST_PERM, id );
							} else {
								requestWriteSettingsPermission( NOTIF_REQUEST_PERM, id );
							}
						}
						break;
					case 3: // Alarm
						if ( alarmEnabled ) {
							if ( canWriteSettings() ) {
								setSoundWithPermission( ALARM_REQUEST_PERM, id );
							} else {
								requestWriteSettingsPermission( ALARM_REQUEST_PERM, id );
							}
						}
						break;
					case 4: // Share
						// Share builds the same listening text as the toolbar share, but for the
						// chosen row rather than the current track.
						if ( shareEnabled ) {
							if ( currentPlaylist != null ) {
								AudioItem item1 = currentPlaylist.get( id );
								if ( item1 != null ) {
									String text = buildListeningText( item1 );
									if ( text.length() == 0 ) {
										text = getString( R.string.listening_to,
												AppTitles.getTitle( this, appTitleId ) );
									}

									i = new Intent( android.content.Intent.ACTION_SEND );
									i.setType( "text/plain" );
									i.putExtra( android.content.Intent.EXTRA_TEXT, text );
								} else {
									Toast.makeText( this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG ).show();
								}
							} else {
								Toast.makeText( this,
										R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							}

							if ( i != null ) {
								startActivity( i );
							}
						}
						break;

					case 11:
						// Group 11 downloads a cacheable, non-live track with a pending play
						// intent attached, so playback of that index can start once the download
						// is done.
						if ( currentPlaylist != null ) {
							AudioItem item1 = currentPlaylist.get( id );
							if ( item1 != null ) {
								if ( item1.isCacheable() ) {
									if ( ! item1.type.isLiveStream() ) {
										// The play PendingIntent and the nested playlist-load
										// PendingIntent each take their own RequestCodes.next()
										// value.
										final int requestCode = RequestCodes.next();
										final Playlist playlist = currentPlaylist;
										final String title = item1.title;

										final Intent audioIntent = new Intent( "com.ixlerel.dev291430.app640530.audio.action.PLAY", null,
																				this, AudioService.class );
										audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", id );
										audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0 );

										if ( playlist != null ) {
											audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID",
																	playlist.id );
										}

										audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
																Audioplayer_1607014658_b43c7efd22_PlaylistManager.getPrefix() );
										if ( title != null && ! title.isEmpty() ) {
											audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.TITLE",
																	title );
										}
										// The play intent carries a PendingIntent that reloads
										// PLAYLIST_FILENAME through the PlaylistManager, alongside
										// the playlist id, manager prefix and title.
										final Intent intent = Audioplayer_1607014658_b43c7efd22_PlaylistManager
																.createLoadIntent( this,
																	PLAYLIST_FILENAME );
										audioIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
																PendingIntent.getService( this,
																			RequestCodes.next(),
																			intent,
																			0 ) );

										final PendingIntent playPendingIntent = PendingIntent
																.getService( this,
																			requestCode,
																			audioIntent,
																			0 );
										if ( playPendingIntent != null ) {
											if ( audioCacheService != null ) {
												audioCacheService.download( item1.location, false,
																		true, playPendingIntent );
											} else {
												// Without a bound cache service the same download is
												// requested through an explicit DOWNLOAD intent with
												// AUTOPLAY true and the play PendingIntent.
												final Intent downloadIntent = new Intent(
														"com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class );
												downloadIntent.putExtra(
														"com.ixlerel.dev291430.app640530.extra.FROM_URI",
														item1.location );
												downloadIntent.putExtra(
														"com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true );
												downloadIntent.putExtra(
														"com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT",
														playPendingIntent );
												startService( downloadIntent );
											}
											getEventName();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText( this,
													R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG ).show();
										}
									}
								}
							}
						}
						break;

					case 12:
						// Group 12 queues a download without any autoplay, again falling back to
						// an explicit intent when the cache service is not bound.
						if ( currentPlaylist != null ) {
							AudioItem item1 = currentPlaylist.get( id );
							if ( item1 != null ) {
								if ( item1.isCacheable() ) {
									if ( ! item1.type.isLiveStream() ) {
										if ( audioCacheService != null ) {
											audioCacheService.queueDownload( item1.location );
										} else {
											final Intent downloadIntent = new Intent(
													"com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class );
											downloadIntent.putExtra(
													"com.ixlerel.dev291430.app640530.extra.FROM_URI",
													item1.location );
											downloadIntent.putExtra(
													"com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false );
											startService( downloadIntent );
										}
									}
								}
							}
						}
						break;

					case 13:
						// Group 13 cancels a download, and only when the cache service is bound;
						// there is no intent fallback here.
						if ( currentPlaylist != null && audioCacheService != null ) {
							AudioItem item1 = currentPlaylist.get( id );
							if ( item1 != null ) {
								audioCacheService.cancelDownload( item1.location );
							}
						}
						break;
					case 14:
					case 15:
						// Groups 14 and 15 both play the chosen index through playTrack.
						playTrack( id );
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16: // Pause this track
						if ( audioService != null ) {
							// Acts only when the service holds this playlist and the chosen row is
							// its current index; retries and auto-start are cleared first.
							if ( currentPlaylist != null
									&& currentPlaylist.isSameAs( audioService.getPlaylist() )
									&& currentPlaylist.isCurrentIndex( id ) ) {

								audioService.retryCount = 0;
								audioService.setAutoStart( false );

								startService( new Intent( audioService.getPauseAction(), null,
										this, audioService.getClass() ) );
							}
						}
						break;
					case 17: // Stop this track
						if ( audioService != null ) {
							// Same guard as pause: only the current row of the playlist loaded in
							// the service can be stopped from here.
							if ( currentPlaylist != null
									&& currentPlaylist.isSameAs( audioService.getPlaylist() )
									&& currentPlaylist.isCurrentIndex( id ) ) {

								audioService.retryCount = 0;
								audioService.setAutoStart( false );

								startService( new Intent( audioService.getStopAction(), null,
										this, audioService.getClass() ) );
							}
						}
						break;
					case 18: // Reset this track
						// Reset seeks the service to 0 when the row is the one playing and clears
						// the stored cache position; for any other row it only clears the stored
						// position, and only when the cache service is bound. The list is redrawn
						// when something was reset.
						if ( audioService != null ) {
							boolean reset = false;
							if ( currentPlaylist != null ) {
								if ( currentPlaylist.isSameAs( audioService.getPlaylist() )
										&& currentPlaylist.isCurrentIndex( id ) ) {
									audioService.retryCount = 0;
									audioService.setAutoStart( false );
									audioService.seekTo( 0 );
									if ( audioCacheService != null ) {
										audioCacheService.setPosition( currentPlaylist.getId( id ), 0 );
									}
									reset = true;
								} else if ( audioCacheService != null ) {
									audioCacheService.setPosition( currentPlaylist.getId( id ), 0 );
									reset = true;
								}
								if ( reset ) {
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if ( adapter != null ) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
						break;
					case 19: // Delete cache file
						// Group 19 deletes the track's cached file, through the bound service or
						// an explicit DELETE intent.
						if ( currentPlaylist != null ) {
							final AudioItem track = currentPlaylist.get( id );
							if ( track != null ) {
								if ( audioCacheService != null ) {
									audioCacheService.deleteCacheFile( track.location );
								} else {
									final Intent cache = new Intent(
											"com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class );
									cache.putExtra(
											"com.ixlerel.dev291430.app640530.extra.FROM_URI",
											track.location );
									startService( cache );
								}
							}
						}
						break;
					default:
						// Unknown groups are left to the superclass, which returns its own result.
						return super.onContextItemSelected( item );
				}
			} else if ( currentPlaylist != null ) {
				// Track info
				AudioItem item1 = currentPlaylist.get( id );
				// The chosen item becomes trackInfoItem and dialog 3 starts the fetch in
				// onPrepareDialog.
				if ( item1 != null ) {
					trackInfoItem = item1;
					showDialog( 3 );
				}
			}
			// Every recognised group, including track info, reports the item as handled.
			return true;
		}
		return super.onContextItemSelected( item );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick( int id ) {
		// Negative indexes are ignored; any other index is played through playTrack.
		if ( id < 0 ) {
			return;
		}
		playTrack( id );

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void setTrackTitle( String title ) {
		// statusText is updated even when the title view cannot be found, so the text still
		// survives recreation.
		statusText = title;
		if ( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	/**
	 * SHUFFLE is tinted with the accent colour; any other mode reloads the plain shuffle icon and
	 * uses the secondary colour.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		final ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIcon != null ) {
			int currentColor;
			switch ( shuffleMode ) {
				case SHUFFLE:
					currentColor = accentColor;
					break;

				case SEQUENTIAL:
				default:
					Drawable shuffleLogo = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
					shuffleIcon.setImageDrawable( shuffleLogo );
					currentColor = secondaryColor;
					break;
			}

			shuffleIcon.setColorFilter( currentColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setShuffleMode( final Playlist.ShuffleMode shuffleMode,
								final String message ) {

		// The activity's list is reshuffled on every switch to SHUFFLE.
		if ( currentPlaylist != null ) {
			currentPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				currentPlaylist.shuffle();
			}
		}

		Playlist playlist = null;
		if ( audioService != null ) {
			playlist = audioService.getPlaylist();
		}

		// The service's list gets the same mode, but is shuffled only when hasSameOrder reports a
		// different order from the activity's list, so a list that already matches is left in its
		// order.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean shuffle = true;
				if ( currentPlaylist != null ) {
					shuffle = ! playlist.hasSameOrder( currentPlaylist );
				}

				if ( shuffle ) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator( shuffleMode );

		// The mode name is stored with commit, so it is written before getShuffleMode reads it
		// back.
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PREF_PLAYLIST_MODE, shuffleMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		final ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null ) {
			int currentColor;

			// ALL_TRACKS and ONE_TRACK use the accent colour with the plain and single-repeat
			// icons; OFF and anything else use the plain icon with the secondary colour.
			switch ( repeatMode ) {
				case ALL_TRACKS:
					Drawable repeatLogo = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					repeatIcon.setImageDrawable( repeatLogo );

					int colorTint = ThemeUtils.getAttrColor( this, R.attr.colorPrimary );
					repeatIcon.setColorFilter( colorTint );

					currentColor = accentColor;
					break;

				case ONE_TRACK:
					repeatLogo = getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp );
					repeatIcon.setImageDrawable( repeatLogo );
					currentColor = accentColor;
					break;

				case OFF:
				default:
					repeatLogo = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					repeatIcon.setImageDrawable( repeatLogo );
					currentColor = secondaryColor;
					break;
			}

			repeatIcon.setColorFilter( currentColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setRepeatMode( final Playlist.RepeatMode repeatMode,
								final String message ) {

		// The mode goes to the service, the activity's playlist and the preferences, so
		// getRepeatMode returns it from then on.
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}

		if ( currentPlaylist != null ) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator( repeatMode );

		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PREF_REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	private void showToast( String text ) {
		if ( text != null && text.length() > 0 ) {
			// A single toast is created lazily and only its text changes afterwards.
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	private void setTotalTime( String time ) {
		// The view is looked up once and cached; the same applies to the current-time view in
		// setCurrentTime.
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( time );
		}
	}

	private void setCurrentTime( String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio for the ringtone type. Only when all pass is SetRingtoneService
	 * started with the item, folder and RingtoneManager type; each failure shows its own toast.
	 */
	private void setSound( int index, int type ) {
		if ( isExternalStorageMounted() ) {
			if ( currentPlaylist != null ) {
				AudioItem item = null;
				if ( currentPlaylist.isValidIndex( index ) ) {
					item = currentPlaylist.get( index );
				}
				if ( item != null ) {
					if ( ! item.type.isLiveStream() ) {
						// Notification and alarm sounds are allowed on any device; only the
						// ringtone type needs a phone radio.
						if ( hasPhoneService() || ! ( type == RingtoneManager.TYPE_RINGTONE ) ) {
							final Intent ringtone = new Intent( this, SetRingtoneService.class );
							ringtone.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item );
							ringtone.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
							ringtone.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type );
							startService( ringtone );
						} else {
							Toast.makeText( this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
							return;
						}
					} else {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getSoundTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
						return;
					}
				} else {
					Toast.makeText( this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage,
							getSoundTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	private void setSoundWithPermission( int permRequest, int index ) {
		// The pending values are stored first because the dialog and permission callbacks only
		// receive the request code.
		pendingRequestCode = permRequest;
		pendingTrackIndex = index;

		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

			// Should we show a dialog explaining why we need this permission?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {

						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// request the permission
								ActivityCompat.requestPermissions( Audioplayer_1607014658_b43c7efd22.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// user chose not to allow
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialog ) {

						// user chose not to allow
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						permRequest );
			}
		} else {
			// With storage permission already granted, the request code maps directly to a
			// RingtoneManager type and the pending values are cleared.
			switch ( permRequest ) {
				case RINGTONE_REQUEST_PERM:
					setSound( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case NOTIF_REQUEST_PERM:
					setSound( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case ALARM_REQUEST_PERM:
					setSound( index, RingtoneManager.TYPE_ALARM );
					break;
			}

			// reset pending vars
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {

		// The request code is the sound type chosen earlier; the track index comes from
		// pendingTrackIndex, and both pending values are reset whatever the outcome.
		switch ( requestCode ) {
			case RINGTONE_REQUEST_PERM: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 ) {
					if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
						setSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
					}
				}
				break;
			}
			case NOTIF_REQUEST_PERM: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 ) {
					if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
						setSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
					}
				}
				break;
			}
			case ALARM_REQUEST_PERM: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 ) {
					if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
						setSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
					}
				}
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// reset pending vars
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission( int permRequest, int index ) {
		// Asks for confirmation and, on the positive button, opens the system write-settings
		// screen for this package; onActivityResult continues the flow.
		pendingRequestCode = permRequest;
		pendingTrackIndex = index;

		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.ixlerel.dev291430.app640530" ) );
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// user chose not to allow
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel( DialogInterface dialog ) {

				// user chose not to allow
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.c.a( this )
				.b( message )
				.a( listener )
				.b( listener )
				.a( cancelListener )
				.b()
				.show();
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// After the settings screen the flow re-enters setSoundWithPermission with the remembered
		// values, which now checks the storage permission; a refusal clears them.
		if ( requestCode == REQUEST_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1
						&& pendingTrackIndex != -1 ) {
					setSoundWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			} else {
				// reset pending vars
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	private void playTrack( final int index ) {
		if ( currentPlaylist != null ) {
			// The playlist index is moved first, then the item is looked up through the adapter;
			// with no adapter or no item nothing is sent to the service.
			currentPlaylist.setCurrentIndex( index );
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null ) {
			item = (AudioItem) adapter.getItem( index );
		}
		if ( item != null ) {
			if ( audioService != null ) {
				// The service gets this playlist without auto-start and a play intent for the
				// chosen index.
				audioService.setPlaylist( currentPlaylist );
				audioService.retryCount = 0;
				audioService.setAutoStart( false );

				final Intent intent = new Intent( audioService.getPlayAction(), null,
											this, audioService.getClass() );
				intent.putExtra( "com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index );
				startService( intent );

				// A null titleView lets updateTrackUi overwrite the title with the service's
				// now-playing text.
				titleView = null;

				// When not bound yet, the play intent also serves as the bind intent; otherwise
				// the controls are refreshed immediately.
				if ( ! serviceBound ) {
					serviceBindRequested = true;
					bindService( intent, serviceConnection,
								Context.BIND_AUTO_CREATE );
				} else {
					// update the track now - do not wait for broadcast!
					updateTrackUi();
				}
			}
		}
	}

	private void showTrackInfo( final AudioItem item, final StreamStats stats ) {
		// The dialog work is posted to the handler, which runs it on the thread the activity was
		// created on whatever thread called this; it closes dialog 3, fills the fields and opens
		// dialog 2 scrolled to the top.
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {

				@Override
				public void run() {

					removeDialog( 3 );
					setTrackInfo( item, stats );
					trackInfoScrollY = 0; // scroll to top
					showingTrackInfo = true;
					showDialog( 2 );
					isNewBadUrl( item.location );
				}
			} );
		}
	}

	private void setTrackInfo( final AudioItem item, final StreamStats stats ) {
		String shoutcast;
		// Stats are used unless null or the very object returned by StreamStats.empty(); the
		// identity check decides which branch runs.
		if ( stats != null && stats != StreamStats.empty() ) {
			final String separator = System.getProperty( "line.separator" );
			// A song title is appended after a blank line; for example item Radio with song Tune
			// gives Radio, two line separators, then Tune.
			trackInfoTitle = ( stats.getSongTitle().length() > 0 )
					? item.title + separator + separator + stats.getSongTitle()
					: item.title;
			// The shoutcast text lists status (online when status is non-zero), current and unique
			// listeners, peak, maximum and bitrate, one per line.
			shoutcast = new StringBuilder()
					.append( getString( stats.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline ) ).append( separator )
					.append( getString( R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners ) ).append( separator )
					.append( getString( R.string.metadata_peak_listeners,
							stats.peakListeners ) ).append( separator )
					.append( getString( R.string.metadata_max_listeners,
							stats.maxListeners ) ).append( separator )
					.append( getString( R.string.metadata_bitrate,
							stats.bitrate ) ).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void syncServicePlaylist( final Playlist playlist ) {
		// Moves the service onto a newly loaded playlist while keeping its place; without a
		// service or a playlist nothing happens.
		if ( audioService != null && playlist != null ) {
			final Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.prepare();
				// Compared against currentPlaylist, which in both receiver paths is already the
				// same object as playlist.
				if ( ! serviceList.isEqualTo( (Object) currentPlaylist ) ) {
					// A service on a different playlist is left alone: the method returns before
					// setPlaylist.
					if ( ! serviceList.isSameAs( playlist ) ) {
						return;
					}
					// find the track the service is on in the new playlist
					int index = serviceList.getCurrentIndex();
					// The service list's own index is kept when its item matches the service's
					// current item; otherwise the current item is searched in the new playlist,
					// first as an item and then by location. For example, a service index of -1
					// with the current item at position 2 of the new list gives 2.
					if ( index == -1
							|| ! AudioItem.areSame( serviceList.get( index ), audioService.getCurrentItem() ) ) {
						final AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = playlist.indexOf( current );
							if ( index == -1 ) {
								index = playlist.indexOf( current.location );
							}
						} else {
							index = -1;
						}
					}
					// An index the new playlist rejects, such as -1, leaves its current index
					// unchanged.
					if ( playlist.isValidIndex( index ) ) {
						playlist.setCurrentIndex( index );
					}
				}
				// The new playlist records the service's playback state before being handed over.
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
		}
	}

	private boolean isNewBadUrl( String url ) {
		// A null url never counts as new.
		return url != null && ! url.equals( lastBadHtml );
	}

	private void updateTrackUi() {
		// The seek bar is looked up on every call, since onStop clears the cached field.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			// Controls are enabled only when the service holds this playlist; otherwise everything
			// resets to the no-track state.
			if ( audioService != null
					&& isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() ) {
					// Update track UI
					seekBar.setMax( audioService.getDuration() );
					// The title is overwritten only when the title view has not been looked up
					// yet, nothing was shown, or the no_track text is shown.
					if ( titleView == null || statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) ) {

						setTrackTitle( audioService.getNowPlayingText() );
					}

					final int currentPosition = audioService.getCurrentPosition();
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTime( TimeFormatter.format( currentPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					final int totalTime = audioService.getDuration();
					if ( totalTime != -1 ) {
						setTotalTime( TimeFormatter.format( totalTime ) );
					} else {
						setTotalTime( "0:00" );
					}

					// Posting progressUpdater restarts the once-a-second loop, which stops itself
					// when playback ends.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				// A new listener is set on each call; only user drags seek the service, and only
				// while it holds this playlist.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {

						if ( fromUser && audioService != null ) {
							if ( isPlayingCurrentPlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {} // do nothing

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {} // do nothing
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				// The disabled state also stops blinking and redraws the list so no row looks
				// active.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );

				setTrackTitle( getString( R.string.no_track ) );

				resetBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetBlinking() {
		// The blinker may have left the time hidden, so it is forced visible after stopping.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Exactly one of play and pause is visible; pause shows only while playing this playlist.
		boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( isPlayingCurrent ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( isPlayingCurrent ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void applyColorTheme( int color ) {
		// -1 takes the accent from the toolbar theme's text colour; if the theme attribute does
		// not resolve, the previous accent is kept.
		if ( color == -1 ) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				color = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// The secondary colour starts equal to the accent and is derived from the toolbar theme
		// when it resolves.
		secondaryColor = accentColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext( this, toolbarTheme ), accentColor );
		}

		final ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null ) {
			play.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null ) {
			pause.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null ) {
			trackTitle.setTextColor( accentColor );
		}
		final TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null ) {
			timeCurrent.setTextColor( accentColor );
		}
		final ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null ) {
			prev.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null ) {
			next.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null ) {
			shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null ) {
			repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null ) {
			timeTotal.setTextColor( accentColor );
		}
	}

	private void expandPlaylist() {
		// Starts an expansion: the manager is seeded with a named playlist carrying the saved
		// modes, and the intent carries the four resource array ids, the file name and a request
		// to save afterwards.
		final Intent intent = new Intent(
				"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1607014658_b43c7efd22_PlaylistManager.class );

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.name = "Audioplayer_1607014658_b43c7efd22/playlist_5";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// No resource arrays are passed to the expander here, unlike onCreate; the array ids
		// travel in the intent instead.
		Audioplayer_1607014658_b43c7efd22_PlaylistManager.setPlaylist( expander.build() );

		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1607014658_b43c7efd22_track_files );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1607014658_b43c7efd22_track_titles );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1607014658_b43c7efd22_track_descriptions );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1607014658_b43c7efd22_track_types );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// The refresh animation runs until the expanded or ERROR_EXPANDING broadcast arrives.
		startRefreshAnimation();
	}

	private void loadPlaylistFile( long maxAge ) {
		// maxAge is sent as milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
		// and the latter triggers expandPlaylist.
		final Intent intent = new Intent( LoadPlaylistAction, null,
				this, Audioplayer_1607014658_b43c7efd22_PlaylistManager.class );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.ixlerel.dev291430.app640530.Audioplayer_1607014658_b43c7efd22.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1607014658_b43c7efd22_PlaylistManager.class );
		intent.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// The playlist is handed to the manager statically before the SAVE intent is sent, so it
		// is in place when the service handles the intent.
		Audioplayer_1607014658_b43c7efd22_PlaylistManager.setPlaylist( currentPlaylist );
		startService( intent );
	}

	private void setupAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so the recycler keeps
		// its layout manager and scroll state.
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
					currentPlaylist, R.layout.audio_list_row_audioplayer_1607014658_b43c7efd22 ) );

		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( currentPlaylist );
			}
		}

		// Scrolls back to the row saved by saveListPosition before any auto-play.
		restoreListPosition();

		// Without a service the auto-play flags are kept for onServiceConnected; with one, the
		// same stopped-or-paused-elsewhere rule applies and autoPlayOnStart is cleared.
		if ( currentPlaylist != null ) {
			if ( audioService != null ) {
				if ( pendingAutoPlayTrack >= 0 ) {
					final boolean isPlayingCurrent = currentPlaylist.isSameAs( audioService.getPlaylist() );
					if ( audioService.isStopped()
							|| ( audioService.isPaused()
									&& ! isPlayingCurrent ) ) {
						// play currentPlaylist
						playTrack( pendingAutoPlayTrack );
					}

					pendingAutoPlayTrack = -1;
				} else if ( autoPlayOnStart ) {
					final boolean isPlayingCurrent = currentPlaylist.isSameAs( audioService.getPlaylist() );
					if ( audioService.isStopped()
							|| ( audioService.isPaused()
									&& ! isPlayingCurrent ) ) {
						// play currentPlaylist
						playTrack( 0 );
					}
				}
				autoPlayOnStart = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode falls back to OFF when nothing is stored, so the stored or default
		// value wins whenever preferences exist; the playlist and service are consulted only when
		// getPrefs returns null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if ( repeatMode == null ) {
			if ( currentPlaylist != null ) {
				repeatMode = currentPlaylist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if ( shuffleMode == null ) {
			if ( currentPlaylist != null ) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final String modeName = prefs.getString( PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name() );
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf( modeName );
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final String modeName = prefs.getString( PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = Playlist.ShuffleMode.valueOf( modeName );
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences file, separate from PREFS_NAME; a missing entry
		// scrolls to row 0.
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final int itemIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( itemIndex );
			}
		}
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and is stored as 0.
			if ( scrollPos == -1 ) {
				scrollPos = 0;
			}
			final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null ) {
				final SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", scrollPos );
					if ( currentPlaylist != null ) {
						// The player state and current index are recorded alongside the scroll
						// position.
						editor.putString( "playerState", currentPlaylist.playerState.name() );
						editor.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSameAs( audioService.getPlaylist() ) );
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE returns
		// false.
		TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		if ( tm != null ) {
			if ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private String buildListeningText( final AudioItem item ) {
		// Describes a track for sharing. For example title Song, album A and artist B give Song
		// (A, B); a year alone gives Song (Y) with the year in place of Y. Links append their
		// location after a space, and a track without a title uses its location. The result is
		// always passed through the listening_to string.
		String name = "";
		if ( item != null ) {
			if ( item.title != null && item.title.length() > 0 ) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = ( album != null && album.length() > 0 );
				final boolean hasArtist = ( artist != null && artist.length() > 0 );
				final boolean hasYear = ( year != null && year.length() > 0 );

				if ( hasAlbum || hasArtist || hasYear ) {
					name = item.title + " (";
					if ( hasAlbum ) {
						name += album;
						if ( hasArtist ) {
							name += ", " + artist;
						}
						if ( hasYear ) {
							name += ", " + year;
						}
					} else if ( hasArtist ) {
						name += artist;
						if ( hasYear ) {
							name += ", " + year;
						}
					} else if ( hasYear ) {
						name += year;
					}
					name += ")";
				} else {
					name = item.title;
				}

				if ( item.isLink() ) {
					if ( name.length() > 0 ) {
						name += " ";
					}

					name += item.location;
				}
			} else {
				if ( item.location != null && item.location.length() > 0 ) {
					name = item.location;
				}
			}
		}
		return getString( R.string.listening_to, name );
	}

	private static String getEventName() {
		return ( "Audio" ).toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return FILE_EXTERNAL_STORAGE_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private String getSoundTypeName( int type ) {
		// Maps the three RingtoneManager types to display names for toasts.
		int resourceId = R.string.ringtone;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException( "Invalid type: " + Integer.toString( type ) );
		}
		return getString( resourceId );
	}

	private void startRefreshAnimation() {
		// When the refresh item exists it is passed to g.b and the pending flag cleared; otherwise
		// the flag is set so onCreateOptionsMenu calls this again once it has found the item.
		boolean progress = true;
		if ( refreshItem != null ) {
			android.support.v4.view.g.b( refreshItem );
			progress = false;
		}
		startProgressWhenReady = progress;
	}

	private void stopRefreshAnimation() {
		// Passes refreshItem to g.a when present and always clears the flag, so a later
		// onCreateOptionsMenu does not start it again.
		if ( refreshItem != null ) {
			android.support.v4.view.g.a( refreshItem );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Class extending BroadcastReceiver to use the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			// Computed before currentPlaylist is replaced: true when the service has no playlist
			// or holds the old one, so the service is moved onto the new instance below.
			boolean isPlayingCurrent = ( audioService != null
					&& ( audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs( currentPlaylist ) ) );
			// A loaded playlist is adopted with the activity's saved modes, synced into the
			// service, shown, saved back, and the controls refreshed.
			if ( PlaylistLoadedBroadcast.equals( action ) ) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist serviceList = Audioplayer_1607014658_b43c7efd22_PlaylistManager.getPlaylist();
				if ( serviceList != null ) {
					currentPlaylist = serviceList;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist( currentPlaylist );

					setupAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the loaded playlist, now carrying the saved modes, back through the
					// manager's SAVE action.
					savePlaylist();

					if ( isPlayingCurrent ) {
						audioService.setPlaylist( currentPlaylist );
						audioService.retryCount = 0;
					}

					updateTrackUi();
					if ( audioService != null ) {
						if ( isPlayingCurrentPlaylist() ) {
							// The blinking time resumes if the service is paused on this playlist.
							if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
								if ( blinker != null ) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ( PlaylistNotLoadedBroadcast.equals( action ) ) {
				// A file that could not be loaded is replaced by expanding from resources, which
				// saves the result afterwards.
				expandPlaylist();
			} else if ( PlaylistExpandedBroadcast.equals( action ) ) {
				// Expanded playlists are adopted like loaded ones, without saving or a controls
				// refresh; the refresh animation stops whether or not a playlist arrived.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist serviceList = Audioplayer_1607014658_b43c7efd22_PlaylistManager.getPlaylist();
				if ( serviceList != null ) {
					currentPlaylist = serviceList;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist( currentPlaylist );

					setupAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( isPlayingCurrent ) {
						audioService.setPlaylist( currentPlaylist );
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ( ! PlaylistSavedBroadcast.equals( action )
					&& PlaylistErrorBroadcast.equals( action ) ) {
				// Only an ERROR_EXPANDING status has an effect, stopping the refresh animation;
				// saved broadcasts are ignored.
				final String statusName = intent.getStringExtra(
						"com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS" );
				if ( statusName != null ) {
					final PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Class extending BroadcastReceiver to receive actions that pertain
	 * to a specific AudioService instance.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not change these controls.
			if ( ! isPlayingCurrentPlaylist() ) {
				return;
			}
			if ( StateChangeBroadcast.equals( action ) ) {
				final String stateName = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.STATE" );
				intent.getIntExtra( "com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0 );
				final AudioService.PlaybackState state = AudioService.PlaybackState
																	.valueOf( stateName );
				// Each playback state sets the seek bar, times, buttons and blinking; the list is
				// redrawn afterwards in every case.
				switch ( state ) {
					case Stopped:
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						resetBlinking();
						// Stopped blanks the title unless it already shows the no_track text.
						if ( statusText != null
								&& ! statusText.equals( getString( R.string.no_track ) ) ) {

							setTrackTitle( "" );
						}
						break;
					// Preparing shows the now-playing text, switches to the pause button and
					// resets the time to 0:00 before playback starts.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						resetBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// Playing runs updateTrackUi, which resyncs the duration and restarts the
					// progress loop.
					case Playing:
						updateTrackUi();
						updatePlayPauseButtons( true );
						resetBlinking();
						break;
					// Paused starts the blinking time; the next Stopped, Preparing or Playing
					// state stops it through resetBlinking.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( PositionChangeBroadcast.equals( action ) ) {
				// Position updates move the bar only once it has been looked up.
				if ( seekBar != null ) {
					final int progress = intent.getIntExtra( "com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( progress );
					setCurrentTime( TimeFormatter.format( progress ) );
				}
			} else if ( NowPlayingBroadcast.equals( action ) ) {
				String nowPlaying = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT" );
				// An empty text becomes no_track; when the service is stopped and a title is
				// showing, the text is blanked, as in the Stopped case.
				if ( nowPlaying == null || nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.no_track );
				} else if ( audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& ! statusText.equals( getString( R.string.no_track ) ) ) {

					nowPlaying = "";
				}

				setTrackTitle( nowPlaying );
			} else if ( ! TrackChangeBroadcast.equals( action )
					&& ErrorBroadcast.equals( action ) ) {
				// An error message replaces the title; track-change broadcasts fall through with
				// no effect.
				final String errorMessage = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			if ( ! "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
}
