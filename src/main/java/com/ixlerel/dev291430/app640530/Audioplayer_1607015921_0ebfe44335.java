/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. The
 * play/pause, previous/next, seek, shuffle and repeat controls send intents to that service, and
 * AudioServiceReceiver turns the service's local broadcasts back into UI updates. A playlist built
 * only from resource arrays is created in onCreate. Otherwise the playlist is loaded, expanded and
 * saved through the PlaylistManager service, and PlaylistManagerReceiver merges each result into
 * the service's own playlist. Each row's context menu can open a track-info dialog filled by a
 * background metadata or stream-stats task, set the track as ringtone, notification or alarm sound
 * after permission checks, share it, or act on the audio cache. onStart binds the service and
 * registers the receivers, and onStop undoes both, so every callback that reads audioService or
 * the views must allow for null.
 */
package com.ixlerel.dev291430.app640530;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Registers itself as the click listener for the control buttons and as both the row-click and
 * context-menu listener of PlaylistAdapter; updateAdapter passes this activity three times into
 * the adapter constructor for those roles.
 */
public class Audioplayer_1607015921_0ebfe44335 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog: the
     * progress dialog with id 3 starts the info fetch when prepared, and the dialog with id 2
     * shows the result.
     */
    private final static int DIALOG_TRACK_INFO = 2;

    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes handed to ActivityCompat.requestPermissions and also kept in
     * pendingPermissionRequest; onRequestPermissionsResult and setRingtoneOrRequestPermission map
     * each one back to a RingtoneManager type, so the three values must stay distinct.
     */
    private final static int RC_PERMISSION_RINGTONE = 1;
    private final static int RC_PERMISSION_NOTIFICATION = 2;
    private final static int RC_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * deferred ringtone request.
     */
    private final static int RC_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids: onItemContextMenu adds items under a group id with the row position
     * as the item id, and onContextItemSelected switches on the group id and reads the item id
     * back as the track index.
     */
    private final static int CODE_HEADER = 6;
    private final static int CODE_RINGTONE = 1;
    private final static int CODE_NOTIFICATION = 2;
    private final static int CODE_ALARM = 3;
    private final static int CODE_SHARE = 4;
    private final static int CODE_PLAY_LATER = 11;
    private final static int CODE_QUEUE_FOR_DOWNLOAD = 12;
    private final static int CODE_PIN_CACHE = 13;
    private final static int CODE_PLAY_NOW = 14;
    private final static int CODE_PLAY = 15;
    private final static int CODE_PAUSE = 16;
    private final static int CODE_STOP = 17;
    private final static int CODE_RESET = 18;
    private final static int CODE_DELETE_CACHE = 19;

    /**
     * Sentinel for "no deferred ringtone request"; every place that resets it also resets
     * pendingRingtoneType to -1, and onActivityResult resumes only when neither holds its
     * sentinel.
     */
    private final static int PERM_NONE = -1;

    /**
     * Marks "no colour supplied": applyToolbarTheme then derives the icon colour from the toolbar
     * theme, and onToolbarSwatchReady leaves the controls background alone.
     */
    private final static int UNDEFINED_COLOR = -1;
    /**
     * Starting value for both icon colours; it stays in force until applyToolbarTheme replaces it,
     * which onCreate triggers at its end.
     */
    private final static int INITIAL_ICON_COLOR = -536870913;

    /**
     * Maximum cache age handed to the playlist load: 86,400,000 ms, that is 24 hours. onCreate
     * passes 0 instead when it is restoring a dialog or an interrupted info fetch.
     */
    private final static long LOAD_FROM_CACHE_MAX_AGE_MILLIS = 86400000L;

    /**
     * Returned as the analytics activity type, and lowercased into the event name, giving
     * "audio_event".
     */
    private final static String ANDROMO_CAT_PREFIX = "Audio";
    /**
     * Name of the saved user-data playlist; the load, save and expand intents and the
     * playlist-load intent embedded for deferred playback all pass this same name, so they refer
     * to one stored list.
     */
    private final static String USERDATA_PLAYLIST_FILENAME = "Audioplayer_1607015921_0ebfe44335_playlist.json";
    /**
     * Asset folder given to every PlaylistExpander this activity builds.
     */
    private final static String PLAYLIST_ASSET_PATH = "Audioplayer_1607015921_0ebfe44335/playlist_21";

    /**
     * Extra keys put on intents sent to AudioService and AudioCacheService; the track index is the
     * position in the playlist that was pushed to the service just before.
     */
    private final static String EXTRA_TRACK_INDEX = "com.ixlerel.dev291430.app640530.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE";
    private final static String EXTRA_FROM_URI = "com.ixlerel.dev291430.app640530.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.ixlerel.dev291430.app640530.extra.AUTOPLAY";
    private final static String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME";

    /**
     * Actions that AudioServiceReceiver is registered for in onStart.
     */
    private final static String BROADCAST_STATE_CHANGED = "com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.ixlerel.dev291430.app640530.broadcast.ERROR";

    /**
     * Result actions from SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private final static String BROADCAST_RINGTONE_SET = "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_RINGTONE_ERROR = "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR";

    /**
     * Results from the PlaylistManager service; PlaylistManagerReceiver reacts to the loaded,
     * not-loaded, expanded and error actions.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.broadcast.ERROR";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only would silently restore a default.
     */
    private final static String BUNDLE_STARTPROGRESS = "StartProgressWhenActionReady";
    private final static String BUNDLE_NEEDREFRESH = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_STATUSTEXT = "StatusText";
    private final static String BUNDLE_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String BUNDLE_INFO_SHOWING = "ShowingTrackInfo";
    private final static String BUNDLE_LASTBADHTML = "LastBad7Html";
    private final static String BUNDLE_INFO_ITEM = "GettingTrackInfo";

    private static boolean autoPlayEnabled = true;

    // use parent reachability to determine whether parent should be accessible
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * Toolbar colour reported by onToolbarSwatchReady and used as the background of the
     * music-controls bar.
     */
    private int toolbarColor;

    /**
     * Resolved lazily in onCreate and used to pick the app title for the share-text fallback.
     */
    int themeIndex = -1;

    /**
     * Mirror of the last text passed to setTrackTitle; it survives recreation through the bundle,
     * and refreshPlaybackUi and AudioServiceReceiver compare it with the no_track string before
     * overwriting the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use in this class
     * checks it for null first.
     */
    private AudioService audioService;

    /**
     * Set when the cache connection connects; while it is null, the cache actions fall back to
     * startService intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    // permission stuff
    private int pendingPermissionRequest = PERM_NONE;
    /**
     * Playlist index of the track waiting for a permission result, or -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * the scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog; they are saved and restored with the instance state so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; a click or cancel clears it, and onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so that a recreated progress
     * dialog starts the fetch again, and it is cleared when a result or failure arrives.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata or stream-stats task, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats came back null; isNewBadHtml then skips refetching
     * that stream and shows the dialog without server stats. It is volatile so a write made by one
     * thread is visible to any other thread that reads it.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    /**
     * Whether the options menu keeps the refresh item; it is true when the playlist is expandable
     * and is carried through the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Whether the first track should start once both the playlist and the service are ready;
     * onCreate sets it only for a fresh launch that did not come from a notification, and it is
     * consumed once.
     */
    private boolean autoPlayOnStart;
    /**
     * Records a refresh spinner that could not start because the menu item did not exist yet;
     * onCreateOptionsMenu starts it later, and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    @SuppressWarnings("unused")
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so rapid toggles replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the player controls; primary is used for active states and secondary for inactive
     * shuffle and repeat indicators. Both are set in applyToolbarTheme.
     */
    private int primaryIconColor = INITIAL_ICON_COLOR;
    private int secondaryIconColor = INITIAL_ICON_COLOR;

    ////// <UI stuff> //////
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again in every refreshPlaybackUi call and cleared in onStop, so a reference to the
     * layout of an old start is never kept.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; exactly one of the two is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    ////// </UI stuff> //////

    private boolean serviceBound = false;
    /**
     * Set when a bindService call is issued and cleared only in onStop along with serviceBound;
     * onStart binds only when both flags are false, which prevents a second bind while one is in
     * flight.
     */
    private boolean serviceBindPending = false;

    // context menu enable/disable
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // action item show/hide
    private boolean showShareAction = true;

    /**
     * Next visibility that the blinker runnable applies to the elapsed-time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler created with the activity, used to post dialog changes from task callbacks onto the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or updateAdapter first sees both a playlist and the service plays it and
     * resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;

    // last rotation
    private int displayRotation = -1;

    /**
     * Connects to AudioService, reconciles the activity and service playlists, and performs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {

            // The binder carries a reference to the service object; the code below treats the
            // result as possibly null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the seek bar and buttons reflect whatever the service is
            // already doing before any playlist swap.
            refreshPlaybackUi();

            // A paused service playing this playlist makes the elapsed time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if( audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                if( titleBlinker != null ) {
                    titleBlinker.start();
                }
            }

            // if the audio service already has a playlist, use that one
            if( playlist != null && audioService != null ) {
                // When the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's instance, so the current index and player state come from
                // the service. If the service list is empty or null, ours is handed over. A
                // different non-empty list is left untouched, so other playback keeps running.
                Playlist targetPlaylist = audioService.getPlaylist();
                if( targetPlaylist != null && targetPlaylist.size() != 0 ) {
                    if( playlist.isSameAs( targetPlaylist )) {
                        playlist = targetPlaylist;
                        // A zero resume position and no auto-start keep the service from starting
                        // playback on its own when it is given a playlist.
                        audioService.resumePosition = 0;
                        audioService.setAutoStart( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist( targetPlaylist );
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoStart( false );
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track that is already playing is never interrupted. For example,
                // a launch with AutoPlayTrack 3 while the service is stopped calls playTrack(3).
                if( autoPlayTrackIndex >= 0 ) {
                    if( audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() )) ) {
                        playTrack( autoPlayTrackIndex );
                    }
                    // Both auto-play triggers are cleared even when nothing was started, so a
                    // later reconnect does not replay them.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if( autoPlayOnStart ) {
                    if( audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() )) ) {
                        playTrack( 0 );
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are updated after the playlist settles, because getShuffleMode and
            // getRepeatMode fall back to the playlist or the service when no saved mode is
            // available.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect sets the cache index file name and this
     * activity's queue file name before any cache call is made.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCacheFilename( "audio_cache.dat" );
            audioCacheService.setQueueFilename( "Audioplayer_1607015921_0ebfe44335_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            cacheServiceBound = false;
            // A deferred cache action cannot run without the service, so it is dropped.
            pendingCacheAction = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; titleBlinkOn holds the
     * state to apply next, and the view stays untouched until it exists.
     */
    private BlinkController titleBlinker = new BlinkController( new Runnable() {
        @Override
        public void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility( titleBlinkOn ? View.VISIBLE : View.INVISIBLE );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and elapsed time, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int seekPos = audioService.getCurrentPosition();
                    if( seekPos != -1 ) {
                        seekBar.setProgress( seekPos );
                        setCurrentTime( TimeFormatter.format( seekPos ));
                    } else {
                        seekBar.setProgress( seekPos );
                        setCurrentTime( "0:00" );
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as title "Song", artist "A", no album and year "1999", giving "Song
     * (A, 1999)", then appends the URI when it is shareable. With no title the URI alone is used,
     * and with neither an empty string is used. The result is always wrapped in the listening_to
     * format.
     */
    private String getNowPlayingText( AudioItem nowPlayingItem ) {

        String nowPlayingString = "";
        if( nowPlayingItem != null ) {
            String trackTitle = nowPlayingItem.title;
            if( trackTitle != null && trackTitle.length() > 0 ) {
                // leave out the artist/album/year part if none of them is known
                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String year = nowPlayingItem.year;
                // The bracketed part is added only when at least one of artist, album or year is
                // non-empty, so a title-only item gives no empty "()".
                if( (artist != null && artist.length() > 0)
                        || (album != null && album.length() > 0)
                        || (year != null && year.length() > 0)) {
                    trackTitle += " (";
                    // showComma is set once any earlier part was written, so a separator appears
                    // only between parts that are present.
                    boolean showComma = false;
                    if( artist != null && artist.length() > 0 ) {
                        trackTitle += artist;
                        showComma = true;
                    }
                    if( album != null && album.length() > 0 ) {
                        if( showComma ) {
                            trackTitle += ", ";
                        }
                        trackTitle += album;
                        showComma = true;
                    }
                    if( year != null && year.length() > 0 ) {
                        if( showComma ) {
                            trackTitle += ", ";
                        }
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // A shareable URI is appended after a space, even when the bracketed part is
                // missing.
                if( nowPlayingItem.hasShareableUri() ) {
                    if( trackTitle.length() > 0 ) {
                        trackTitle += " ";
                    }
                    trackTitle += nowPlayingItem.uri;
                }
                nowPlayingString = trackTitle;
            } else if( nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0 ) {
                nowPlayingString = nowPlayingItem.uri;
            }
        }
        return getString( R.string.listening_to, nowPlayingString );
    }

    /**
     * Records the request code and track as deferred state, then either asks for storage write
     * permission or, when it is already granted, sets the sound immediately and clears the
     * deferred state. A later permission result reads pendingRingtoneType back.
     */
    private void setRingtoneOrRequestPermission( int requestCode, int targetIndex ) {
        // defer the ringtone set
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = targetIndex;

        // Storage write permission is needed before SetRingtoneService is started; without it the
        // request is deferred to the rationale dialog or the system prompt.
        if( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" )
                != PackageManager.PERMISSION_GRANTED ) {
            // show explanation
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" )) {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton ) {
                                switch( whichButton ) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest is used as the
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm requests apart.
                                        ActivityCompat.requestPermissions( Audioplayer_1607015921_0ebfe44335.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = PERM_NONE;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                // reset deferred state
                                pendingPermissionRequest = PERM_NONE;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            }
        } else {
            // Maps the request code to a RingtoneManager type; for example RC_PERMISSION_ALARM (3)
            // becomes TYPE_ALARM. Unknown codes do nothing.
            switch( requestCode ) {
                case RC_PERMISSION_RINGTONE:
                    setRingtone( targetIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case RC_PERMISSION_NOTIFICATION:
                    setRingtone( targetIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case RC_PERMISSION_ALARM:
                    setRingtone( targetIndex, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            // Nothing remains deferred once the sound was handled here.
            pendingPermissionRequest = PERM_NONE;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved user-data playlist if it is not older
     * than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist( long maxAgeMillis ) {

        Intent userData = new Intent( "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1607015921_0ebfe44335_PlaylistManager.class );
        userData.putExtra( EXTRA_PLAYLIST_FILENAME, USERDATA_PLAYLIST_FILENAME );
        userData.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( userData );
    }

    /**
     * Ends an info fetch: it clears the task and item first so a state save in between does not
     * restart the fetch, then posts the dialog work to the handler, because callers include task
     * callbacks. The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfoDialog( final AudioItem trackItem, final StreamStats stats ) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    // Server statistics are shown only for real stats; both null and the shared
                    // empty instance give a plain title and no statistics section.
                    if( stats != null && stats != StreamStats.empty() ) {
                        String newline = System.getProperty( "line.separator" );

                        // A non-empty stream title goes under the track title after a blank line;
                        // for example, "Radio" and "Song X" give "Radio", a blank line, then "Song
                        // X".
                        trackInfoTitle = stats.getStreamTitle().length() > 0
                                ? (trackItem.title + newline + newline + stats.getStreamTitle())
                                : trackItem.title;

                        // server data
                        trackInfoShoutcast = getString( (stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline )
                                + newline
                                + getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners )
                                + newline
                                + getString( R.string.metadata_peak_listeners, stats.peakListeners )
                                + newline
                                + getString( R.string.metadata_max_listeners, stats.maxListeners )
                                + newline
                                + getString( R.string.metadata_bitrate, stats.bitrate );
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    // A live item whose stats came back null has its URI remembered, so the next
                    // info request for it skips the network task.
                    if( stats == null && trackItem.type.isLive() && isNewBadHtml( trackItem.uri )) {
                        lastBadHtml = trackItem.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary colour; SEQUENTIAL or any other mode
     * resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {

        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null ) {
            int indicatorColor;
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    indicatorColor = secondaryIconColor;
                    break;
                case SHUFFLE:
                    indicatorColor = primaryIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    indicatorColor = secondaryIconColor;
                    break;
            }
            shuffleIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to the activity playlist and the service playlist, reshuffling each when
     * turning shuffle on, then updates the indicator, stores the mode name under PLAYLIST_MODE and
     * shows an optional toast. The options-menu path passes null, so it shows no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText ) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if( serviceList != null ) {
            serviceList.shuffleMode = shuffleMode;
            // shuffle the service playlist unless it is identical to ours
            boolean shuffleServiceList = playlist != null ? !serviceList.isIdenticalTo( playlist ) : true;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && shuffleServiceList ) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                // The stored name is read back with ShuffleMode.valueOf in getSavedShuffleMode, so
                // it must stay an enum constant name.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /**
     * OFF uses the plain repeat drawable in the secondary colour, ONE_TRACK the repeat-one
     * drawable in the primary colour, and ALL_TRACKS the plain drawable in the primary colour.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {

        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null ) {
            int indicatorColor;
            switch( repeatMode ) {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    indicatorColor = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    indicatorColor = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
                    indicatorColor = primaryIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    indicatorColor = secondaryIconColor;
                    break;
            }
            // This final filter sets the indicator's colour in every branch.
            repeatIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, updates the indicator,
     * stores the mode name under REPEAT_MODE for getSavedRepeatMode, and toasts only when text is
     * given.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText ) {

        if( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /**
     * Shows the permission prompt; the callers' click listeners treat BUTTON_POSITIVE as consent
     * and any other button as refusal, and their cancel listeners clear the deferred request.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.c.a( this )
                .b( message )
                .a( listener )
                .b( listener )
                .a( cancelListener )
                .b()
                .show();
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        // Playback counts only when the service is playing this activity's playlist; while another
        // list plays, the play button is still offered here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            if( isPlaying ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            if( isPlaying ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise it checks
     * that the file exists at the path the cache service maps the key to.
     */
    private boolean isCachedFilePresent( String path ) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File( audioCacheService.getCachedFilePath( path )).exists();
    }

    /**
     * True for a non-null URI different from the remembered one; a null URI gives false.
     */
    private boolean isNewBadHtml( String newBadHtml ) {
        return ((newBadHtml != null) && !newBadHtml.equals( lastBadHtml ));
    }

    /**
     * Used on API 23 and later when the app may not write system settings: stores the deferred
     * request and, on consent, opens the system write-settings screen for this package.
     * onActivityResult then continues with RC_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission( int requestCode, int targetIndex ) {
        // defer the ringtone set
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = targetIndex;

        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        switch( whichButton ) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.ixlerel.dev291430.app640530" ));
                                startActivityForResult( intent, RC_WRITE_SETTINGS );
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = PERM_NONE;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // reset deferred state
                        pendingPermissionRequest = PERM_NONE;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // syncs the service's playlist with a freshly loaded one, keeping the current track
    private void mergeWithServicePlaylist( Playlist loaded ) {
        if( audioService != null && loaded != null ) {
            Playlist merge = audioService.getPlaylist();
            if( merge != null ) {
                Playlist.checkConsistency();
                if( !merge.matches( playlist )) {
                    if( !merge.isSameAs( loaded )) {
                        return;
                    }
                    // The current index is recomputed when it is unset or no longer points at the
                    // item the service is playing. For example, a track with URI U at index 4 that
                    // now sits at index 2 of the loaded list is found by object or by URI, and
                    // index 2 becomes current.
                    int currentIndex = merge.getCurrentIndex();
                    if( currentIndex == -1
                            || !AudioItem.areEqual( merge.getItem( currentIndex ), audioService.getCurrentItem() )) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if( nowPlayingItem != null ) {
                            currentIndex = loaded.indexOfItem( nowPlayingItem );
                            if( currentIndex == -1 ) {
                                // no match on track object, so try the URL
                                currentIndex = loaded.indexOfUri( nowPlayingItem.uri );
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, so the loaded list keeps
                    // its own current index.
                    if( loaded.isValidIndex( currentIndex )) {
                        loaded.setCurrentIndex( currentIndex );
                    }
                }
                // Carries the service's playback state onto the loaded list, so UI that reads
                // playerState stays consistent.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( loaded );
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses one toast, so quick repeated taps replace the text
     * instead of stacking toasts.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Chooses the primary colour from the argument, or from the toolbar theme when the argument is
     * UNDEFINED_COLOR. If no theme resolves, the primary colour keeps its previous value. The
     * secondary colour equals the primary unless the theme supplies one derived from it. Play,
     * pause, prev, next and the text views get the primary colour; the shuffle and repeat
     * indicators get the secondary.
     */
    private void applyToolbarTheme( int toolbarMenuColor ) {

        if( toolbarMenuColor == UNDEFINED_COLOR ) {
            // if no specified icon color, derive from the toolbar theme
            int subTheme = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
            if( subTheme != 0 ) {
                primaryIconColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemeAttributes( this, subTheme ));
            }
        } else {
            primaryIconColor = toolbarMenuColor;
        }

        // The secondary colour starts equal to the primary so that, without a toolbar theme, both
        // indicators still get a defined colour.
        secondaryIconColor = primaryIconColor;
        int subTheme = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
        if( subTheme != 0 ) {
            secondaryIconColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemeAttributes( this, subTheme ), primaryIconColor );
        }

        ImageView dummyRef;

        // media player controls
        dummyRef = (ImageView) findViewById( R.id.play );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
        }
        dummyRef = (ImageView) findViewById( R.id.pause );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textRef = (TextView) findViewById( R.id.track_title );
        if( textRef != null ) {
            textRef.setTextColor( primaryIconColor );
        }
        textRef = (TextView) findViewById( R.id.time_current );
        if( textRef != null ) {
            textRef.setTextColor( primaryIconColor );
        }

        dummyRef = (ImageView) findViewById( R.id.prev );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
        }
        dummyRef = (ImageView) findViewById( R.id.next );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
        }
        dummyRef = (ImageView) findViewById( R.id.indicator_shuffle );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN );
        }
        dummyRef = (ImageView) findViewById( R.id.indicator_repeat );
        if( dummyRef != null ) {
            dummyRef.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN );
        }
        textRef = (TextView) findViewById( R.id.time_total );
        if( textRef != null ) {
            textRef.setTextColor( primaryIconColor );
        }
    }

    /**
     * Runs the checks in order (storage mounted, playlist present, valid index, not a live stream,
     * telephony unless the type is not ringtone) and shows a specific toast at the first one that
     * fails. When all pass, it starts SetRingtoneService with the item, base folder and type. For
     * example, on a device without telephony TYPE_RINGTONE is refused, while TYPE_ALARM proceeds.
     */
    private void setRingtone( int targetIndex, int ringtoneType ) {
        if( isExternalStorageMounted() ) {
            if( playlist != null ) {
                AudioItem item = null;
                if( playlist.isValidIndex( targetIndex )) {
                    item = playlist.getItem( targetIndex );
                }
                if( item != null ) {
                    if( item.type.isLive() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType )), Toast.LENGTH_LONG ).show();
                    } else if( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
                        Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
                        setRingtoneIntent.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item );
                        setRingtoneIntent.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.baseFolder );
                        setRingtoneIntent.putExtra( "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                        startService( setRingtoneIntent );
                    } else {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType )), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Sets the time total text.
     */
    private void setTotalTime( String time ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }

    /**
     * Marks the track current, pushes the playlist to the service before the play intent so the
     * index refers to that list, then starts playback. If the service is not bound yet it binds
     * and returns, and onServiceConnected refreshes the UI. Nothing beyond the index change
     * happens when the adapter has no item at that position or the service is absent.
     */
    private void playTrack( int trackIndex ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;

        if( selectedItem != null && audioService != null ) {
            // always update the service playlist first
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoStart( false );
            Intent audioIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            audioIntent.putExtra( EXTRA_TRACK_INDEX, trackIndex );
            startService( audioIntent );

            // Dropping the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;

            if( !serviceBound ) {
                serviceBindPending = true;
                bindService( audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the time elapsed text.
     */
    private void setCurrentTime( String time ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Lowercases the prefix and appends "_event", giving "audio_event".
     */
    private final static String getAnalyticsEventName() {
        return ANDROMO_CAT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        int resId;
        switch( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( resId );
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved instance state still
     * holds the latest title.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Builds an empty playlist skeleton with the current shuffle and repeat modes, hands it over
     * through setPendingPlaylist, then starts the EXPAND action with the resource array ids of
     * files, titles, descriptions and types. The result comes back as PLAYLIST_EXPANDED or as an
     * error, both of which stop the spinner started here.
     */
    private void expandPlaylist() {

        Intent expand = new Intent( "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607015921_0ebfe44335_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.assetPath = PLAYLIST_ASSET_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1607015921_0ebfe44335_PlaylistManager.setPendingPlaylist( expander.build() );

        expand.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015921_0ebfe44335_track_files );
        expand.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015921_0ebfe44335_track_titles );
        expand.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015921_0ebfe44335_track_descriptions );
        expand.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015921_0ebfe44335_track_types );
        expand.putExtra( EXTRA_PLAYLIST_FILENAME, USERDATA_PLAYLIST_FILENAME );
        // always save an expanded list
        expand.putExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expand );

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, then runs the same auto-play rules as onServiceConnected. Without a
     * service nothing is consumed, so the connection callback handles auto-play later.
     */
    private void updateAdapter() {
        if( recyclerView == null ) {
            return;
        }
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1607015921_0ebfe44335 ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // restore list scroll position
        restoreListPosition();

        if( playlist != null && audioService != null ) {
            if( autoPlayTrackIndex >= 0 ) {
                // The same rule as on connect: start only when stopped, or when paused on a
                // different playlist.
                boolean playlistChanged = !playlist.isSameAs( audioService.getPlaylist() );
                boolean playState = audioService.isStopped()
                        || (audioService.isPaused() && playlistChanged);
                if( playState ) {
                    playTrack( autoPlayTrackIndex );
                }
                autoPlayTrackIndex = -1;
            } else if( autoPlayOnStart ) {
                boolean playlistChanged = !playlist.isSameAs( audioService.getPlaylist() );
                boolean playState = audioService.isStopped()
                        || (audioService.isPaused() && playlistChanged);
                if( playState ) {
                    playTrack( 0 );
                }
            } else {
                // With no auto-play pending, returning early leaves autoPlayOnStart untouched; it
                // is already false.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list position is kept
     * separately in the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.ixlerel.dev291430.app640530.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Prefers the saved mode; getSavedRepeatMode returns OFF when the key is absent and null only
     * when getPrefs is null, so the fallback chain (playlist, then service, then OFF) runs only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode rm = getSavedRepeatMode();

        if( rm == null ) {
            if( playlist != null ) {
                rm = playlist.repeatMode;
            } else {
                if( audioService != null ) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }
        return rm;
    }

    /**
     * Same order as getRepeatMode: the saved mode first, then the playlist, then the service, and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode sm = getSavedShuffleMode();
        if( sm == null ) {
            if( playlist != null ) {
                sm = playlist.shuffleMode;
            } else {
                if( audioService != null ) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return sm;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            String mode = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // this class writes only name() values under this key.
            return Playlist.RepeatMode.valueOf( mode );
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            String mode = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            return Playlist.ShuffleMode.valueOf( mode );
        }
        return null;
    }

    /**
     * Reads "listIndex" (default 0) from the activity's private preferences and scrolls there; it
     * is written by saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (the layout manager
     * reports -1), along with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt( "listIndex", listIndex );
                    // save state for restoring playlist
                    if( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite( this ) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * With a refresh menu item available, the animation is started on it now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.b( refreshMenuItem );
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.a( refreshMenuItem );
        }
        startProgressWhenReady = false;
    }

    /**
     * Synchronises the player controls with the service. When the service is playing this playlist
     * it enables seeking, sets max and progress from the service, fills the times, keeps any
     * meaningful title, starts the progress loop if playing, and installs the seek listener.
     * Otherwise it resets everything to "0:00" and "no track" and repaints the rows.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null ) {
            if( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );

                if( audioService.isTrackLoaded() ) {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when there is no view yet, no text, or the
                    // placeholder, so an error message or custom text set earlier is kept.
                    if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ))) {
                        setTrackTitle( audioService.getTrackTitle() );
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if( currentPos != -1 ) {
                        seekBar.setProgress( currentPos );
                        setCurrentTime( TimeFormatter.format( currentPos ));
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    String totalText = "0:00";
                    int totalTimeSecs = audioService.getDuration();
                    // A duration of -1 leaves the total at "0:00".
                    if( totalTimeSecs != -1 ) {
                        totalText = TimeFormatter.format( totalTimeSecs );
                    }
                    setTotalTime( totalText );

                    // The progress loop is started only while playing; progressUpdater then
                    // reposts itself every second.
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // otherwise the elapsed text follows the thumb without moving playback.
                        if( fromUser && audioService != null ) {
                            if( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTime( TimeFormatter.format( progress ));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar bar ) {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar bar ) {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ));
                startTitleBlink();

                // Repainting lets rows that showed playing state for this list clear it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through setPendingPlaylist rather than as an intent
     * extra, so it must be set before the SAVE intent is started. The result arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent userData = new Intent( "com.ixlerel.dev291430.app640530.Audioplayer_1607015921_0ebfe44335.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607015921_0ebfe44335_PlaylistManager.class );
        userData.putExtra( EXTRA_PLAYLIST_FILENAME, USERDATA_PLAYLIST_FILENAME );

        Audioplayer_1607015921_0ebfe44335_PlaylistManager.setPendingPlaylist( playlist );

        startService( userData );
    }

    // stops the blinking of the elapsed time and leaves it visible
    private void startTitleBlink() {
        if( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public final void onItemClick( int position ) {
        // Negative positions (such as -1 for no position) are ignored.
        if( position < 0 ) {
            return;
        }
        playTrack( position );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item carries the row position as its item id, which onContextItemSelected reads
     * back as the track index. The header title is the track title, and the ringtone entry appears
     * only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null && playlist.isValidIndex( position )) {
            AudioItem item = playlist.getItem( position );
            if( item != null ) {
                // show the title row as the context list title
                menu.setHeaderTitle( item.title );
                menu.add( CODE_HEADER, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // no ringtone menu item for non-voice devices
            if( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add( CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            }
            if( notificationMenuEnabled ) {
                menu.add( CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if( alarmMenuEnabled ) {
                menu.add( CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( shareMenuEnabled ) {
                menu.add( CODE_SHARE, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audioplayer_1607015921_0ebfe44335_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANDROMO_CAT_PREFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // The reachability check is given this activity and the key "material".
        return parentReachability.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Returning from the write-settings screen: on a grant the deferred request resumes and
        // may still ask for storage permission; on a refusal it is dropped.
        if( requestCode == RC_WRITE_SETTINGS ) {
            if( canWriteSettings() ) {
                if( pendingPermissionRequest != PERM_NONE && pendingRingtoneType != -1 ) {
                    setRingtoneOrRequestPermission( pendingPermissionRequest, pendingRingtoneType );
                }
            } else {
                pendingPermissionRequest = PERM_NONE;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play pushes the playlist and starts at the playlist's current
     * index (0 when there is no playlist). Pause and stop forward to the service. Prev and next
     * move the service when this list is playing, and otherwise only move the local index and
     * repaint the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick( View view ) {
        if( view != null ) {
            switch( view.getId() ) {
                case R.id.play:
                    if( audioService != null ) {
                        // The playlist is pushed before the play intent so the track index refers
                        // to this list even if the service held another one.
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                        Intent audioIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                        int startTrackIndex = 0;
                        if( playlist != null ) {
                            startTrackIndex = playlist.getCurrentIndex();
                        }
                        audioIntent.putExtra( EXTRA_TRACK_INDEX, startTrackIndex );
                        audioIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
                        startService( audioIntent );

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if( audioService != null ) {
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
                    }
                    break;
                case R.id.stop:
                    if( audioService != null ) {
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                    }
                    break;
                case R.id.prev:
                    // While another list plays, prev and next only move this list's highlighted
                    // track without touching playback.
                    if( isPlayingCurrentPlaylist() ) {
                        startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ));
                    } else if( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                case R.id.next:
                    if( isPlayingCurrentPlaylist() ) {
                        startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ));
                    } else if( playlist != null ) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                        // toggle to shuffle
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                    } else {
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                    }
                    break;
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode rm = getRepeatMode();
                    switch( rm ) {
                        case OFF:
                            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                            break;
                        case ONE_TRACK:
                            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                            break;
                        default:
                            break;
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the item id as the track index; an id of
     * -1 goes to the superclass. Handled groups return true, and unknown groups also fall back to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int reqCode = item.getItemId();

        if( reqCode == -1 ) {
            return super.onContextItemSelected( item );
        }
        switch( item.getGroupId() ) {
            case CODE_HEADER:
                // Stores the track and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                if( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( reqCode );
                    if( selectedItem != null ) {
                        gettingTrackInfoItem = selectedItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
                break;
            case CODE_RINGTONE:
                if( ringtoneMenuEnabled ) {
                    // Write-settings access is checked first; when granted, the storage permission
                    // is checked inside setRingtoneOrRequestPermission.
                    if( canWriteSettings() ) {
                        setRingtoneOrRequestPermission( RC_PERMISSION_RINGTONE, reqCode );
                    } else {
                        requestWriteSettingsPermission( RC_PERMISSION_RINGTONE, reqCode );
                    }
                }
                break;
            case CODE_NOTIFICATION:
                if( notificationMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneOrRequestPermission( RC_PERMISSION_NOTIFICATION, reqCode );
                    } else {
                        requestWriteSettingsPermission( RC_PERMISSION_NOTIFICATION, reqCode );
                    }
                }
                break;
            case CODE_ALARM:
                if( alarmMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneOrRequestPermission( RC_PERMISSION_ALARM, reqCode );
                    } else {
                        requestWriteSettingsPermission( RC_PERMISSION_ALARM, reqCode );
                    }
                }
                break;
            case CODE_SHARE:
                if( shareMenuEnabled ) {
                    Intent intent = null;
                    if( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( reqCode );
                        if( selectedItem != null ) {
                            String shareText = getNowPlayingText( selectedItem );
                            // Falls back to the listening_to text with the app title when the
                            // track text is empty.
                            if( shareText.length() == 0 ) {
                                shareText = getString( R.string.listening_to, AppTitles.getAppTitle( this, themeIndex ));
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if( intent != null ) {
                        startActivity( intent );
                    }
                }
                break;
            case CODE_PLAY_LATER:
                if( playlist != null ) {
                    AudioItem singleItem = playlist.getItem( reqCode );
                    // only uncached streams need to be downloaded before playing
                    if( singleItem != null && singleItem.isRemote() && !singleItem.type.isLive() ) {
                        // Two separate request codes make the playlist-load PendingIntent and the
                        // play PendingIntent distinct, so neither replaces the other.
                        int intentRequestId = RequestCodes.next();
                        Playlist usePlaylist = playlist;
                        String pendingPlayItemName = singleItem.title;
                        Intent pendingPlayIntent = new Intent( "com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class );
                        pendingPlayIntent.putExtra( EXTRA_TRACK_INDEX, reqCode );
                        pendingPlayIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
                        if( usePlaylist != null ) {
                            pendingPlayIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", usePlaylist.id );
                        }
                        pendingPlayIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607015921_0ebfe44335_PlaylistManager.getPrefix() );
                        if( pendingPlayItemName != null && !pendingPlayItemName.isEmpty() ) {
                            pendingPlayIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.TITLE", pendingPlayItemName );
                        }

                        // this ensures any recently saved playlist changes will be picked up
                        Intent playlistServiceIntent = Audioplayer_1607015921_0ebfe44335_PlaylistManager.createLoadIntent(
                                this, USERDATA_PLAYLIST_FILENAME );
                        pendingPlayIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), playlistServiceIntent, 0 ));

                        // the intent to run when caching completes
                        PendingIntent pendingCacheIntent = PendingIntent.getService( this, intentRequestId, pendingPlayIntent, 0 );
                        if( pendingCacheIntent != null ) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay set and the PendingIntent is sent to the cache
                            // service.
                            if( audioCacheService != null ) {
                                audioCacheService.download( singleItem.uri, false, true, pendingCacheIntent );
                            } else {
                                Intent cacheIntent = new Intent( "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( EXTRA_FROM_URI, singleItem.uri );
                                cacheIntent.putExtra( EXTRA_AUTOPLAY, true );
                                cacheIntent.putExtra( "com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pendingCacheIntent );
                                startService( cacheIntent );
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            case CODE_QUEUE_FOR_DOWNLOAD:
                if( playlist != null ) {
                    AudioItem singleItem = playlist.getItem( reqCode );
                    // Only remote, non-live items are queued; local or live items are ignored
                    // silently.
                    if( singleItem != null && singleItem.isRemote() && !singleItem.type.isLive() ) {
                        if( audioCacheService == null ) {
                            Intent queueIntent = new Intent( "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            queueIntent.putExtra( EXTRA_FROM_URI, singleItem.uri );
                            queueIntent.putExtra( EXTRA_AUTOPLAY, false );
                            startService( queueIntent );
                        } else {
                            audioCacheService.enqueueDownload( singleItem.uri );
                        }
                    }
                }
                break;
            case CODE_PIN_CACHE:
                // Pinning needs the bound cache service; without it the choice does nothing.
                if( playlist != null && audioCacheService != null ) {
                    AudioItem singleItem = playlist.getItem( reqCode );
                    if( singleItem != null ) {
                        audioCacheService.pin( singleItem.uri );
                    }
                }
                break;
            case CODE_PLAY_NOW:
            case CODE_PLAY:
                playTrack( reqCode );
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CODE_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( reqCode )) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
                }
                break;
            case CODE_STOP:
                if( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( reqCode )) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                }
                break;
            case CODE_RESET:
                if( audioService != null && playlist != null ) {
                    boolean adapterNeedsRefresh = false;
                    // For the playing track, playback seeks to 0 and the cached position is reset;
                    // for any other track only the cached position is reset. Rows are repainted
                    // only when a reset happened.
                    if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( reqCode )) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if( audioCacheService != null ) {
                            audioCacheService.resetPosition( playlist.getLocation( reqCode ), 0 );
                        }
                        adapterNeedsRefresh = true;
                    } else if( audioCacheService != null ) {
                        audioCacheService.resetPosition( playlist.getLocation( reqCode ), 0 );
                        adapterNeedsRefresh = true;
                    }

                    if( adapterNeedsRefresh ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CODE_DELETE_CACHE:
                if( playlist != null ) {
                    AudioItem singleItem = playlist.getItem( reqCode );
                    if( singleItem != null ) {
                        // Deletion goes through a DELETE intent when the cache service is unbound,
                        // otherwise through a direct call.
                        if( audioCacheService == null ) {
                            Intent deleteIntent = new Intent( "com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( EXTRA_FROM_URI, singleItem.uri );
                            startService( deleteIntent );
                        } else {
                            audioCacheService.delete( singleItem.uri );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores saved state, decides
     * the auto-play flags, then either loads the playlist through the manager or builds it
     * directly from resource arrays. Finally it sets the volume stream, loads the content ad,
     * records the rotation and applies the initial tint.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audioplayer_1607015921_0ebfe44335_activity_title );

        ViewStub audioControls = (ViewStub) findViewById( R.id.music_controls );
        if( audioControls != null ) {
            audioControls.setLayoutResource( R.layout.music_controls );
            audioControls.setInflatedId( ViewStub.NO_ID );
            // If the stub inflates nothing, the stub itself is hidden.
            if( audioControls.inflate() == null ) {
                audioControls.setVisibility( View.GONE );
            }
        }

        // tap to play etc
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton iconButton = (ImageButton) findViewById( R.id.prev );
        if( iconButton != null ) {
            iconButton.setOnClickListener( this );
        }

        iconButton = (ImageButton) findViewById( R.id.next );
        if( iconButton != null ) {
            iconButton.setOnClickListener( this );
        }

        iconButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( iconButton != null ) {
            iconButton.setOnClickListener( this );
        }

        iconButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if( iconButton != null ) {
            iconButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // The list's size does not change with its content, which lets RecyclerView skip some
        // layout passes.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( themeIndex == -1 ) {
            themeIndex = AppTitles.getThemeIndex( this );
        }

        // recover any saved-instance state
        boolean stopProgress = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( BUNDLE_INFO_SHOWING );
            lastBadHtml = savedInstanceState.getString( BUNDLE_LASTBADHTML );
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( BUNDLE_INFO_ITEM );
            if( gettingTrackInfoItem != null ) {
                // A saved info item means a fetch was interrupted; onCreate then loads the
                // playlist without the cache age limit.
                stopProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString( BUNDLE_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( BUNDLE_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( BUNDLE_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( BUNDLE_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( BUNDLE_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( BUNDLE_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( BUNDLE_INFO_SCROLLY, 0 );
            statusText = savedInstanceState.getString( BUNDLE_STATUSTEXT );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean( BUNDLE_STARTPROGRESS );
            needRefreshAction = savedInstanceState.getBoolean( BUNDLE_NEEDREFRESH );
            playlistIsExpandable = savedInstanceState.getBoolean( BUNDLE_PLAYLIST_EXPANDABLE );
        }

        // PLAYLIST stuff
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if( startIntent != null ) {
            // -1 means no track was requested.
            autoPlayTrackIndex = startIntent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = startIntent.getBooleanExtra( "fromNotification", false );
        }
        // don't auto-play if we were restored or launched from a notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager has no playlist yet, an expandable list is requested from the manager
        // (the spinner and refresh item appear through needRefreshAction), while a fixed list is
        // built here from the four resource arrays and shown at once.
        if( !Audioplayer_1607015921_0ebfe44335_PlaylistManager.isInitialized( this )) {
            playlistIsExpandable = Playlist.isExpandable( this,
                    R.array.Audioplayer_1607015921_0ebfe44335_track_types,
                    R.array.Audioplayer_1607015921_0ebfe44335_track_files );
            if( playlistIsExpandable ) {
                needRefreshAction = true;
                // never use the cache age limit when partially restoring
                long maxAge = ( !showingTrackInfo && !stopProgress ) ? LOAD_FROM_CACHE_MAX_AGE_MILLIS : 0L;
                loadPlaylist( maxAge );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.assetPath = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks( this,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_files,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_titles,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_descriptions,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_types );
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                updateAdapter();
            }
        } else {
            // When the manager is initialised, a fresh start recomputes whether the list is
            // expandable, and a restore keeps the bundle's values; a manager still working
            // restarts the spinner.
            if( savedInstanceState == null ) {
                playlistIsExpandable = Playlist.isExpandable( this,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_types,
                        R.array.Audioplayer_1607015921_0ebfe44335_track_files );
                needRefreshAction = playlistIsExpandable;
            }
            if( Audioplayer_1607015921_0ebfe44335_PlaylistManager.isInProgress( this )) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ));

        // store orientation
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // The initial tint comes from the toolbar theme; onToolbarSwatchReady may tint again later
        // with the content colour.
        applyToolbarTheme( UNDEFINED_COLOR );
    }

    // DIALOGS & MENUS
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch( id ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.c.a( this )
                        .a()
                        .a( trackInfoView )
                        .a( new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int which ) {
                                showingTrackInfo = false;
                            }
                        })
                        .a( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        // The progress dialog is removed on cancel only when a task was running.
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // progress dialogs are not dismissed automatically when cancelled
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if( showShareAction ) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // setup refresh menu item
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ));
    }

    @Override
    public void onDestroy() {
        // A task still running is cancelled so its callback does not touch the destroyed
        // activity's dialogs.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so updateAdapter restores it afterwards.
     * Share prefers the service's loaded track (listening_to text plus a shareable URI), then the
     * playlist's current item, then the app title. Repeat items need a playlist. The shuffle items
     * do not set handled, so the superclass result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                if( audioService != null && audioService.isTrackLoaded() ) {
                    String trackTitle = audioService.getTrackTitle();
                    if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ))) {
                        shareText = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if( playingItem != null && playingItem.hasShareableUri() ) {
                        if( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareText = getNowPlayingText( playlist.getCurrentItem() );
                }
                if( shareText.length() == 0 ) {
                    shareText = getString( R.string.listening_to, AppTitles.getAppTitle( this, themeIndex ));
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.stop:
                if( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here captures the scroll position and player state whenever the activity leaves
        // the foreground.
        saveListPosition();

        // reset
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title (or "no title") and shows each of the five sections
     * (artist, album, year, server stats, description) only when its text is non-empty, hiding
     * heading, divider and value otherwise. For the progress dialog, it starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if( id == DIALOG_TRACK_INFO ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView text = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( text != null ) {
                    text.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString( R.string.track_has_no_title ));
                }
                View label = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                TextView valueView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( label != null ) {
                        label.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( valueView != null ) {
                        valueView.setText( trackInfoArtist );
                        valueView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( label != null ) {
                        label.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( valueView != null ) {
                        valueView.setVisibility( View.GONE );
                    }
                }
                label = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                valueView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( label != null ) {
                        label.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( valueView != null ) {
                        valueView.setText( trackInfoAlbum );
                        valueView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( label != null ) {
                        label.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( valueView != null ) {
                        valueView.setVisibility( View.GONE );
                    }
                }
                label = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                valueView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( label != null ) {
                        label.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( valueView != null ) {
                        valueView.setText( trackInfoYear );
                        valueView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( label != null ) {
                        label.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( valueView != null ) {
                        valueView.setVisibility( View.GONE );
                    }
                }
                label = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                valueView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( label != null ) {
                        label.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( valueView != null ) {
                        valueView.setText( trackInfoShoutcast );
                        valueView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( label != null ) {
                        label.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( valueView != null ) {
                        valueView.setVisibility( View.GONE );
                    }
                }
                label = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                valueView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( label != null ) {
                        label.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( valueView != null ) {
                        valueView.setText( trackInfoDescription );
                        valueView.setVisibility( View.VISIBLE );
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null ) {
                            // Posting defers the scroll until after layout, so the restored offset
                            // is not lost to an unmeasured view.
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if( label != null ) {
                        label.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( valueView != null ) {
                        valueView.setVisibility( View.GONE );
                    }
                }
            }
        } else if( id == DIALOG_GETTING_TRACK_INFO ) {
            // Live streams use the stream-stats task unless the URI is the remembered bad one,
            // which shows the dialog without stats. Asset items open a file descriptor for the
            // metadata task. Other items use the file metadata task on the URI. Each path ends in
            // showTrackInfoDialog or in a failure toast that removes the progress dialog.
            final AudioItem infoItem = gettingTrackInfoItem;
            if( infoItem != null ) {
                if( infoItem.type.isLive() ) {
                    if( isNewBadHtml( infoItem.uri )) {
                        gettingTrackInfoItem = infoItem;
                        StreamInfoTaskListener listener = new StreamInfoTaskListener() {
                            @Override
                            public void onTaskCompleted( StreamStats stats ) {
                                showTrackInfoDialog( infoItem, stats );
                            }
                        };
                        StreamInfoTask serverStatusTask = new StreamInfoTask( listener );
                        trackInfoTask = serverStatusTask;
                        serverStatusTask.execute( new String[] { infoItem.uri });
                    } else {
                        showTrackInfoDialog( infoItem, StreamStats.empty() );
                    }
                } else {
                    gettingTrackInfoItem = infoItem;
                    AudioMetadataTaskListener taskListener = new AudioMetadataTaskListener() {
                        @Override
                        public void onTaskCompleted( AudioMetadata metadata, AssetFileDescriptor afd, Exception e ) {
                            // close afd if opened
                            if( afd != null ) {
                                try {
                                    afd.close();
                                } catch( IOException ioe ) {
                                    ioe.printStackTrace();
                                }
                            }
                            showTrackInfoDialog( infoItem, null );
                        }

                        @Override
                        public void onTaskFailed( Exception e ) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        Toast.makeText( Audioplayer_1607015921_0ebfe44335.this, R.string.error_trackinfo_failed, Toast.LENGTH_LONG ).show();
                                    }
                                });
                            }
                        }
                    };
                    if( infoItem.isAsset() ) {
                        AssetTask assetTask = new AssetTask( taskListener );
                        trackInfoTask = assetTask;
                        try {
                            String location = infoItem.uri;
                            // the metadata parser needs the full path
                            String baseFolder = playlist != null ? playlist.baseFolder : null;
                            // Asset paths are joined with the playlist base folder when one is
                            // set; for example base folder "music" and URI "a.mp3" give
                            // "music/a.mp3".
                            String path = (baseFolder != null && !"".equals( baseFolder ))
                                    ? baseFolder + "/" + location : location;
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) });
                        } catch( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        Toast.makeText( Audioplayer_1607015921_0ebfe44335.this, R.string.error_trackinfo_failed, Toast.LENGTH_LONG ).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask( taskListener );
                        trackInfoTask = fileTask;
                        fileTask.execute( new String[] { infoItem.uri });
                    }
                }
            } else {
                // A prepared progress dialog with no item (for instance after state without one
                // was restored) is removed with an error toast.
                if( handler != null ) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                            Toast.makeText( Audioplayer_1607015921_0ebfe44335.this, R.string.error_no_item, Toast.LENGTH_LONG ).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Checks the submenu entry that matches the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleGroup = menu.findItem( R.id.shuffle_mode );
        if( shuffleGroup != null ) {
            final SubMenu submenu = shuffleGroup.getSubMenu();
            if( submenu != null ) {
                int checkme = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem( checkme );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatGroup = menu.findItem( R.id.repeat_mode );
        if( repeatGroup != null ) {
            final SubMenu submenu = repeatGroup.getSubMenu();
            if( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkme = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        checkme = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkme = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem( checkme );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // On a grant the stored track is set with the matching type; on a denial nothing is set.
        // The deferred state is cleared in either case.
        switch( requestCode ) {
            case RC_PERMISSION_RINGTONE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case RC_PERMISSION_NOTIFICATION:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case RC_PERMISSION_ALARM:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionRequest = PERM_NONE;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed from the manager: an
     * EXPANDED status re-expands it, a SAVED status reloads it with the 24-hour age limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistIsExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1607015921_0ebfe44335_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                loadPlaylist( LOAD_FROM_CACHE_MAX_AGE_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view at save time, so onPrepareDialog can
     * scroll back to it after recreation.
     */
    @Override
    public void onSaveInstanceState( Bundle state ) {
        super.onSaveInstanceState( state );
        if( gettingTrackInfoItem != null ) {
            state.putParcelable( BUNDLE_INFO_ITEM, gettingTrackInfoItem );
        }
        state.putString( BUNDLE_LASTBADHTML, lastBadHtml );
        state.putBoolean( BUNDLE_INFO_SHOWING, showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( BUNDLE_INFO_SCROLLY, trackInfoScrollY );
            }
        }
        state.putString( BUNDLE_INFO_TITLE, trackInfoTitle );
        state.putString( BUNDLE_INFO_ALBUM, trackInfoAlbum );
        state.putString( BUNDLE_INFO_ARTIST, trackInfoArtist );
        state.putString( BUNDLE_INFO_YEAR, trackInfoYear );
        state.putString( BUNDLE_INFO_SHOUTCAST, trackInfoShoutcast );
        state.putString( BUNDLE_INFO_DESCRIPTION, trackInfoDescription );
        state.putBoolean( BUNDLE_STARTPROGRESS, startProgressWhenReady );
        state.putBoolean( BUNDLE_NEEDREFRESH, needRefreshAction );
        state.putBoolean( BUNDLE_PLAYLIST_EXPANDABLE, playlistIsExpandable );
        state.putString( BUNDLE_STATUSTEXT, statusText );
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless a binding exists or
     * is pending, registers the three local receivers once each, and refreshes the player
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // bind to the audio service to get latest status
        if( !serviceBound && !serviceBindPending ) {
            serviceBindPending = true;
            Intent startIntent = new Intent( "com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
            bindService( startIntent, audioServiceConnection, BIND_AUTO_CREATE );
        }

        // The null checks pair with onStop clearing each receiver, so each receiver is registered
        // once per start.
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( BROADCAST_STATE_CHANGED );
            filter.addAction( BROADCAST_NOW_PLAYING_TEXT_CHANGED );
            filter.addAction( BROADCAST_POSITION_CHANGED );
            filter.addAction( BROADCAST_TRACK_CHANGED );
            filter.addAction( BROADCAST_ERROR );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( BROADCAST_RINGTONE_SET );
            filter.addAction( BROADCAST_RINGTONE_ERROR );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( BROADCAST_PLAYLIST_LOADED );
            filter.addAction( BROADCAST_PLAYLIST_NOT_LOADED );
            filter.addAction( BROADCAST_PLAYLIST_SAVED );
            filter.addAction( BROADCAST_PLAYLIST_EXPANDED );
            filter.addAction( BROADCAST_PLAYLIST_ERROR );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // update the playback ui
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // keep a copy of the playlist in activity userdata
        if( playlistIsExpandable && !Audioplayer_1607015921_0ebfe44335_PlaylistManager.isSaved( this )) {
            savePlaylist();
        }

        if( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // A bound connection, or a bind still in flight, is unbound and both flags are cleared.
        if( serviceBound || serviceBindPending ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBindPending = false;
        }

        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // views are looked up again on the next start
        trackTitleView = null;
        // Stopping the spinner also clears the deferred flag that would otherwise restart it.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A defined toolbar colour becomes the controls background, and the content colour tints the
     * icons, with UNDEFINED_COLOR falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int contentColor ) {
        if( toolbarColor != UNDEFINED_COLOR ) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControls != null ) {
                musicControls.setBackgroundColor( this.toolbarColor );
            }
        }
        applyToolbarTheme( contentColor );
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does nothing
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( !BROADCAST_RINGTONE_SET.equals( action )) {
                BROADCAST_RINGTONE_ERROR.equals( action );
            }
        }
    }

    /**
     * Applies results from the PlaylistManager service. Loaded and expanded lists both become the
     * activity playlist with the saved modes, are merged into the service, shown, and pushed to
     * the player when it had no list or was playing the previous one. Not-loaded triggers an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( BROADCAST_PLAYLIST_LOADED.equals( action )) {
                // Computed before the playlist is replaced, because isSameAs must compare against
                // the list the activity showed before this broadcast.
                boolean updatePlayer = audioService != null
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1607015921_0ebfe44335_PlaylistManager.getLoadedPlaylist();
                if( loaded != null ) {
                    // restore loaded playlist as current
                    playlist = loaded;
                    // The loaded list takes the activity's current repeat and shuffle modes
                    // instead of the ones it was stored with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist( playlist );

                    updateAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // save the newly-merged playlist
                    savePlaylist();

                    if( updatePlayer ) {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        if( titleBlinker != null ) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if( BROADCAST_PLAYLIST_NOT_LOADED.equals( action )) {
                expandPlaylist();
            } else if( BROADCAST_PLAYLIST_EXPANDED.equals( action )) {
                boolean updatePlayer = audioService != null
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1607015921_0ebfe44335_PlaylistManager.getLoadedPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist( playlist );

                    updateAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( updatePlayer ) {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops once the expanded list arrives, even
                // if the manager returned no list.
                stopRefreshAnimation();
            } else if( !BROADCAST_PLAYLIST_SAVED.equals( action ) && BROADCAST_PLAYLIST_ERROR.equals( action )) {
                String statusString = intent.getStringExtra( "com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS" );
                if( statusString != null ) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch( status ) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls, but ignores every broadcast while
     * the service plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // only reflect changes while the current activity playlist is playing
            if( !isPlayingCurrentPlaylist() ) {
                return;
            }
            if( BROADCAST_STATE_CHANGED.equals( action )) {
                String stateString = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.STATE" );
                intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );

                switch( AudioService.PlaybackState.valueOf( stateString )) {
                    // Preparing shows the new title and the pause button and resets progress.
                    // Stopped resets progress and clears any title other than the placeholder.
                    // Playing refreshes everything through refreshPlaybackUi. Paused shows the
                    // play button and starts the blink. The rows are repainted after each state.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle( audioService.getTrackTitle() );
                        }
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        if( titleBlinker != null ) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( BROADCAST_POSITION_CHANGED.equals( action )) {
                // Position broadcasts are applied only while a seek bar reference exists, which is
                // between refreshPlaybackUi and onStop.
                if( seekBar != null ) {
                    int currentPos = intent.getIntExtra( "com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( currentPos );
                    setCurrentTime( TimeFormatter.format( currentPos ));
                }
            } else if( BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals( action )) {
                String newText = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT" );
                // An empty text shows the placeholder; while stopped, a non-placeholder title is
                // cleared instead of showing the new text.
                if( newText == null || newText.length() == 0 ) {
                    newText = getString( R.string.no_track );
                } else if( audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                    newText = "";
                }
                setTrackTitle( newText );
            } else if( !BROADCAST_TRACK_CHANGED.equals( action ) && BROADCAST_ERROR.equals( action )) {
                String error = intent.getStringExtra( "com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE" );
                if( error != null ) {
                    setTrackTitle( error );
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and the service's
     * state, in the background, and returns whether anything changed so onPostExecute can repaint
     * the rows. A cancel stops the loops between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1607015921_0ebfe44335 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if( currentPlaylist != null && activity.audioCacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                if( activity.audioService != null ) {
                    boolean isPlaying = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When the service plays another list, the current-item test compares against
                    // the empty item instead of the service's track.
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null ) {
                            String mediaKey = item.uri;
                            boolean currentItem = item.matches( serviceItem );
                            if( activity.audioCacheService.contains( mediaKey )) {
                                CacheItem ci = activity.audioCacheService.getItem( mediaKey );
                                // A pinned entry whose file is gone, or whose cache is disabled,
                                // is unpinned. A DOWNLOADED entry with its file present is pinned;
                                // without the file it goes back to NONE.
                                if( ci.pinned ) {
                                    // release the pin if the cached file is gone
                                    if( !(cacheEnabled && activity.isCachedFilePresent( ci.path ))) {
                                        activity.audioCacheService.setPinned( mediaKey, false );
                                        changed = true;
                                    }
                                } else if( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( cacheEnabled && activity.isCachedFilePresent( ci.path )) {
                                        activity.audioCacheService.setPinned( mediaKey, true );
                                    } else {
                                        activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries are re-enqueued when queueing is enabled and the
                                // item is remote and not live. Playing or streaming entries that
                                // are not the service's current track are marked STOPPED.
                                if( queueEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if( item.isRemote() && !item.type.isLive() ) {
                                        activity.audioCacheService.enqueueDownload( item.uri );
                                    }
                                } else if( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !currentItem) ) {
                                    activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // change cache state according to service state
                            if( isPlaying && currentItem ) {
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.STREAMING );
                                    } else {
                                        activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.PLAYING );
                                    }
                                    changed = true;
                                } else if( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and downloaded-file checks run; entries
                    // that need no change are skipped with continue, so changed stays false for
                    // them.
                    int size = activity.playlist.size();
                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null ) {
                            String mediaKey = item.uri;
                            if( activity.audioCacheService.contains( mediaKey )) {
                                CacheItem ci = activity.audioCacheService.getItem( mediaKey );
                                if( ci.pinned ) {
                                    if( cacheEnabled && activity.isCachedFilePresent( ci.path )) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned( mediaKey, false );
                                } else {
                                    if( ci.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( cacheEnabled && activity.isCachedFilePresent( ci.path )) {
                                        activity.audioCacheService.setPinned( mediaKey, true );
                                    } else {
                                        activity.audioCacheService.setState( mediaKey, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {

            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
