/*
 * An Android screen that shows a track list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. At creation the playlist is
 * either built straight from resource arrays or requested from the playlist manager service. The
 * manager's local broadcasts then replace the playlist field and pass it on to the audio service.
 * The activity and the service can share one Playlist object: when the service already holds the
 * same tracks, the activity takes the service's copy, so both see one current index and player
 * state. Service broadcasts update the title, seek bar, buttons and blinking time. Per-track
 * context menus open info dialogs filled by background tasks, set sounds after permission steps,
 * share, and manage cached downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audioplayer_1607014170_c42a0eaf93 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reported as the activity type for analytics and lower-cased to build the event name, so
     * "Audio" becomes "audio_event" in getAnalyticsEvent.
     */
    private final static String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Prefix for intent actions and extra keys exchanged with the audio, cache, ringtone and
     * playlist manager services. Each key must match, character for character, what the receiving
     * service reads, or the extra is simply not found.
     */
    private final static String PRE = "com.ixlerel.dev291430.app640530.";

    /**
     * Appended to the prefix to name the private preferences file that getSettingsPrefs opens for
     * the shuffle and repeat modes.
     */
    private final static String PREF_NAME_SUFFIX = "AudioActivity";

    /**
     * Keys for the persisted shuffle and repeat modes. The stored values are enum constant names
     * read back with valueOf, so renaming a constant makes older saved values throw
     * IllegalArgumentException when loaded.
     */
    private final static String SAVE_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String SAVE_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own preferences (getPreferences, not getSettingsPrefs), written by
     * saveListPosition; only the list index is read back, by restoreListPosition.
     */
    private final static String SAVE_KEY_LIST_INDEX = "listIndex";
    private final static String SAVE_KEY_CURRENT_TRACK = "currentTrack";
    private final static String SAVE_KEY_PLAYER_STATE = "playerState";

    /**
     * Bundle keys for the track info dialog fields, the fetch in progress and the refresh flags,
     * written in onSaveInstanceState and read in onCreate so the dialog and the refresh indicator
     * survive recreation.
     */
    private final static String SAVE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SAVE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SAVE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAVE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAVE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SAVE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String SAVE_KEY_BAD_7_HTML = "LastBad7Html";
    private final static String SAVE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SAVE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String SAVE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SAVE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SAVE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SAVE_KEY_STATUS_TEXT = "StatusText";
    private final static String SAVE_KEY_AUTO_PLAY = "AutoPlayTrack";

    /**
     * Extras sent to the audio service with play and start actions. The track index tells the
     * service which playlist entry to start; wherever the player type is sent in this file, its
     * value is 0.
     */
    private final static String EXTRA_PLAYER_TYPE = PRE + "extra.PLAYER_TYPE";
    private final static String EXTRA_TRACK_INDEX = PRE + "extra.TRACK_INDEX";

    /**
     * Boolean extra on the launching intent; when true, onCreate does not arm the automatic play
     * of the first track.
     */
    private final static String EXTRA_AUDIO_NOTIFICATION = "fromNotification";

    /**
     * Name given to every playlist built here; PLAYLIST_FILENAME is the file the playlist manager
     * loads from and saves to for this screen.
     */
    private final static String PLAYLIST_NAME = "Audioplayer_1607014170_c42a0eaf93/playlist_1";
    private final static String PLAYLIST_FILENAME = "Audioplayer_1607014170_c42a0eaf93_playlist.json";
    /**
     * Maximum age of a saved playlist for a normal load: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     * onCreate passes 0 instead when track info is being shown or restored.
     */
    private final static long ONE_DAY_MILLIS = 86400000L;

    /**
     * Ids of the two managed dialogs; onCreateDialog builds them once and onPrepareDialog fills or
     * restarts them each time they are shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The RC_
     * codes below serve both as permission request codes and, afterward, to choose the sound type.
     */
    private final static int REQ_CODE_SYSTEM_SETTINGS = 50;
    private final static int RC_SET_RINGTONE = 1;
    private final static int RC_SET_NOTIFICATION = 2;
    private final static int RC_SET_ALARM = 3;

    // Sound types passed to the SetRingtoneService.
    //
    private final static int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
     * other, so a new sound type needs a case there too.
     */
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    // Context menu group ids.
    //
    private final static int MI_RINGTONE = 1;
    /**
     * Context menu group ids. Each item's id carries the row position, so onContextItemSelected
     * switches on the group and uses the item id as the playlist index. onCreateTrackMenu adds the
     * track info, ringtone, notification, alarm and share entries.
     */
    private final static int MI_NOTIFICATION = 2;
    private final static int MI_ALARM = 3;
    private final static int MI_SHARE = 4;
    private final static int MI_TRACK_INFO = 6;
    private final static int MI_DOWNLOAD_AND_PLAY = 11;
    private final static int MI_DOWNLOAD = 12;
    private final static int MI_DEQUEUE = 13;
    private final static int MI_PLAY = 14;
    private final static int MI_SKIP_TO = 15;
    private final static int MI_PAUSE_TRACK = 16;
    private final static int MI_STOP_TRACK = 17;
    private final static int MI_REWIND_TRACK = 18;
    private final static int MI_DELETE_CACHE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last prominent color from the toolbar swatch; onToolbarSwatchReady also paints the music
     * controls panel with it.
     */
    private int toolbarColor;

    // Our <status> text.
    //
    private String statusText;

    // An AudioService reference for updating UI when our service is active.
    //
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service stuff.
    //
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register on it, so they only hear broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // View for the track info dialog.
    //
    private View trackInfoView;

    // For tracking track info task.
    //
    int trackInfoScrollY;
    /**
     * Text for the track info dialog's sections. fillTrackInfo or the metadata listener fills them
     * before the dialog is shown; a null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is saved in
     * the bundle, so a recreated activity restarts the fetch when onPrepareDialog runs for the
     * progress dialog.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by the listeners once results arrive.
     */
    TrackInfoTask trackInfoTask;

    // Track the last error html doc.
    //
    volatile String lastBadHtml;

    /**
     * True when the resource track list can be expanded by the playlist manager; then onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Armed in onCreate for a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and a service consumes
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // For displaying current playlist.
    //
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu stuff.
    //
    private MenuItem refreshMenuItem;

    // Saved state stuff.
    //
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; cleared by its buttons or cancel, and
     * used in onCreate to pick a load age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by this activity. It may be swapped for the service's own object when both
     * hold the same tracks, after which changes to it also change what the service plays.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;

    // Some cached view references.
    //
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Title id from AppTitles, resolved once in onCreate and used for the fallback share text.
     */
    int themeId = -1;

    /**
     * Pending sound request carried across the rationale dialog, the system settings screen and
     * the permission result. The value -1 in both fields means nothing is pending; declining,
     * cancelling or receiving a result resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    // Default player state.
    //
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showMessage, so successive mode messages change the text of a single
     * toast rather than creating new ones.
     */
    private Toast toast = null;

    /**
     * Tints for the controls, recomputed in applyToolbarColor. The inactive tint marks the shuffle
     * and repeat indicators when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindingInProgress is set when bindService is
     * called and keeps onStart from binding twice. onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    // Menu stuff.
    //
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // For handling blinking.
    //
    private boolean titleBlinkVisible = false;

    // For post delayed stuff.
    //
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    // For playing selected track.
    //
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's when the bind completes. If the
     * service holds the same tracks, the activity adopts the service's object, which carries the
     * current index and state; if the service holds none or an empty list, it receives ours.
     * Pending autoplay then runs, but only when the service is stopped, or paused on a different
     * list, so playback already in progress is not interrupted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is a ServiceBinder; the reference it yields may still be
            // null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Make sure we stay in sync with our service.
            //
            refreshPlaybackUi();
            // A service paused on our list means the time should blink, as it does after a Paused
            // broadcast.
            if (audioService != null && isActivePlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {

                        // Use the service's copy, it holds the current play state.
                        //
                        playlist = servicePlaylist;
                        // Clearing the error count and restore flag matches what playTrackAt does
                        // whenever it hands a playlist to the service.
                        audioService.errorCount = 0;
                        audioService.setRestoreState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Update audio service copy if not defined.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoreState(false);
                }
                // An explicit track from the intent takes priority over the default first-track
                // autoplay. Both flags are cleared even when play does not start, so autoplay is
                // attempted once. Example: launched with AutoPlayTrack 3 while the service is
                // paused on another list, track 3 starts.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads: stopped, or (paused and not on our
                    // list).
                    if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist()) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // Autoplay only on the initial run.
                    //
                    if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist()) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Sync up with underlying playlist.
            //
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, points the cache service at a cache file shared by all players and at one
     * named for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audioplayer_1607014170_c42a0eaf93_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    // Blinks the current time while paused.
    //
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and re-posts itself on the seek bar one second later while
     * the service reports playing, so the polling ends by itself when playback stops. A position
     * of -1 means unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses,
     * comma-joined and skipping empty ones, then the path for remote items, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", year "1999" and no album give "Song
     * (A, 1999)". Without a title, only the path is used.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                boolean hasAlbum = false, hasArtist = false, hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = t + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            extra += year;
                        }
                    }
                    extra += ")";
                    t = extra;
                }
                // Remote items also carry their path, e.g. "Song (A)" followed by a space and the
                // item's path.
                if (item.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.path;
                }
                s = t;
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    s = item.path;
                }
            }
        }
        // The format is applied even when s is still empty, for example a null item or one with
        // neither title nor path.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * One step of the sound-setting flow. It records the pending request, then, without
     * write-external-storage permission, asks for it (after a rationale dialog when the platform
     * recommends one) and returns; the answer arrives in onRequestPermissionsResult. With
     * permission already held, it applies the sound at once and clears the pending fields.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        permissionRequestCode = requestCode;
        permissionItemId = itemPosition;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // Should we show an explanation?
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1607014170_c42a0eaf93.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request, so
                                        // no later result acts on this track.
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already held, so the request code alone picks the sound type.
        switch (requestCode) {
            case RC_SET_RINGTONE:
                setTrackAsSound(itemPosition, SOUND_TYPE_RINGTONE);
                break;
            case RC_SET_NOTIFICATION:
                setTrackAsSound(itemPosition, SOUND_TYPE_NOTIFICATION);
                break;
            case RC_SET_ALARM:
                setTrackAsSound(itemPosition, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Loads the playlist.
     *
     * @param maxAge Validity of the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, accepting it only if
        // it is no older than maxAge. The answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver expand the list from
        // resources.
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1607014170_c42a0eaf93_PlaylistManager.class);
        intent.putExtra(PRE + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PRE + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Called from a background fetch listener. The task fields are cleared at once, while
        // removing the progress dialog and showing the info dialog are posted to the handler so
        // they run on the UI thread.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtmlError(item.path);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String status;
        // onPrepareDialog passes StreamStats.empty() when it skips the fetch; the != here compares
        // references.
        if (stats != null && stats != StreamStats.empty()) {
            String newLine = System.getProperty("line.separator");
            // The song title currently streaming follows the item title after a blank line, e.g.
            // "Radio", an empty line, then "Artist - Song"; with no song title only the item title
            // is shown.
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
            // The status block lists online or offline state, current and unique listeners, peak
            // and maximum listeners, and bitrate, one per line.
            status = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are cleared in this path, so their sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Updates the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it with the active color; SEQUENTIAL
        // and any other value reset the drawable and tint it inactive.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on our playlist and on the service's playlist, reshuffles, persists the
        // mode and optionally shows a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from ours, so when both
            // fields point at one object it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SAVE_KEY_SHUFFLE_MODE, mode.name());
                // commit writes synchronously; getShuffleMode reads this value for every indicator
                // update, click and menu preparation.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Updates the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end tinted with
        // the active color, because the filter set after the switch replaces the primary-color
        // filter set in the ALL_TRACKS case.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service and on our playlist, updates the icon and persists the
        // name. A null or empty message shows no toast, which is how the options menu calls it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SAVE_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is passed twice and the cancel listener once; the callers'
        // listeners tell buttons apart by the which value.
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When both buttons exist exactly one is visible: pause only while the service plays our
        // own list, play otherwise, so a service busy with another list still shows play here.
        boolean showPause = false;
        if (playing && isActivePlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Asks the cache service for the file's full path and checks the disk; false when the
        // service is not connected or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean isNewHtmlError(String html) {
        // True for a non-null value that differs from the last recorded one; null yields false.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int itemPosition) {
        // Reached only on API 23 and later, since canWriteSettings is true below that. After the
        // explanation, the positive button opens the system screen for this package;
        // onActivityResult continues to the storage permission step only if writing is allowed by
        // then.
        permissionRequestCode = requestCode;
        permissionItemId = itemPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                                startActivityForResult(intent, REQ_CODE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track
    // when the service is already playing the same list.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. With no playlist in the service, the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list is not the same as our current one but has the same tracks
                // as the new one, the service's current track is located in the new list, first by
                // item and then by path, so a reload keeps the playing position. Example: the
                // service plays the item at index 4; after reload that item sits at index 2, so
                // the new list's current index becomes 2.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        // A service busy with an unrelated list keeps it; only a matching list is
                        // replaced.
                        return;
                    }
                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(current.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showMessage(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 means no color was supplied: the primary text color of the toolbar theme is used when
        // that attribute resolves, otherwise activeColor keeps its earlier value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // The inactive tint defaults to the active one and is replaced by the theme's secondary
        // text color when a toolbar theme is found.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemeContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, previous, next, title and both time views get the active tint; the shuffle
        // and repeat indicators start inactive until updateModeIndicators retints them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Start the SetRingtoneService to set the sound as a ringtone, notification or alarm.
     *
     * @param itemPosition Index of track to set sound.
     */
    private void setTrackAsSound(int itemPosition, int soundType) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and for ringtones a device with telephony; each failure shows a long toast and
        // returns. Only then is SetRingtoneService started with the item, the playlist folder and
        // the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhone counts a missing telephony service as a phone, so only devices
                    // reporting PHONE_TYPE_NONE are refused a ringtone.
                    if (!isPhone() && soundType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(PRE + "SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(PRE + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(PRE + "SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Plays the specified track in the playlist.
    //
    private void playTrackAt(int index) {
        // Moves our playlist's current index first, even if nothing plays afterward. When the
        // adapter has an item at that index and the service is known, our playlist is handed to
        // the service and a play intent carries the index. If not yet bound, the same intent is
        // used to bind and the connection callback refreshes the UI; otherwise the UI is refreshed
        // here.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Uses the adapter's view of the list, so an index outside it does nothing beyond the
        // index change above.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Forgetting the title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEvent() {
        // Returns "audio_event"; it has no side effects.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label; any other value throws, e.g. 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != SOUND_TYPE_ALARM) {
            switch (soundType) {
                case SOUND_TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Places a new playlist built from only a name, automatic load mode, the current shuffle
        // and repeat modes and this class name in the manager's static slot, then asks the manager
        // service to fill it from the four resource arrays and save it to the playlist file.
        // Completion arrives as PLAYLIST_EXPANDED, which hides the refresh progress started at the
        // end.
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1607014170_c42a0eaf93_PlaylistManager.class);

        // Reset any prior stuff.
        //
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Tag the playlist with a class name so it is associated with
        // this activity (class) when we save/load the playlist.
        //
        builder.className = getClass().getName();
        Audioplayer_1607014170_c42a0eaf93_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(PRE + "PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607014170_c42a0eaf93_track_files);
        intent.putExtra(PRE + "PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607014170_c42a0eaf93_track_titles);
        intent.putExtra(PRE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607014170_c42a0eaf93_track_descriptions);
        intent.putExtra(PRE + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607014170_c42a0eaf93_track_types);
        intent.putExtra(PRE + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PRE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh progress indicator.
        //
        startRefreshProgress();
    }

    // Updates the displayed playlist.  This gets called when new data
    // is available.
    //
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterward only swaps its playlist, then
        // restores the saved scroll position. It also handles autoplay like onServiceConnected, so
        // whichever of the two first sees both a playlist and a service starts the track.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1607014170_c42a0eaf93));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist position.
        //
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No pending autoplay; the flag reset below has nothing to clear.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Private preferences file named PRE + "AudioActivity", holding the shuffle and repeat
        // modes; separate from getPreferences, which holds the list position.
        return getSharedPreferences(PRE + PREF_NAME_SUFFIX, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first. loadSavedRepeatMode supplies OFF when nothing was
        // saved, so the playlist and service fallbacks only apply if the preferences file is
        // unavailable.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the preference wins and defaults to SEQUENTIAL, so the
        // fallbacks only apply without a preferences file.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getSettingsPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a current constant
        // name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(SAVE_KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getSettingsPrefs();
        // Same rule as the repeat mode: an unknown stored name throws rather than falling back.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(SAVE_KEY_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // Restores the saved position of the playlist.
    //
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Index 0 when nothing was saved, so a first launch shows the top of the list.
            int index = preferences.getInt(SAVE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Saves the list's current position and the playlist state.
    //
    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
            // playlist's player state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SAVE_KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(SAVE_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Whether the audio service is playing our playlist.
    //
    private boolean isActivePlaylist() {
        // True when the service holds a list with the same tracks as ours; most UI updates and all
        // service broadcasts are ignored while it is false.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs explicit approval only from API 23; earlier versions allow
        // it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        boolean pending;
        // Without the refresh menu item yet, only startProgressWhenReady is set, and
        // onCreateOptionsMenu replays the call.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Also clears the deferred flag, so a later menu creation does not restart the progress.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Redraws the transport area from the service. On our own list: enables seeking, sets the
        // maximum to the track duration, fills times and title, schedules progressUpdater while
        // playing, installs the seek listener and sets the buttons. Otherwise everything is reset
        // to no track and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown,
                    // or no_track is shown, so status or error text set by broadcasts survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String text;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and the service is moved only when it plays our
                        // list; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows are redrawn after the reset.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistState() {
        // Asks the manager service to save the playlist file; PLAYLIST_SAVED arrives afterward.
        // The playlist goes into the manager's slot before the service is started.
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1607014170_c42a0eaf93_PlaylistManager.class);
        intent.putExtra(PRE + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Keep our own copy, we have most current state.
        //
        Audioplayer_1607014170_c42a0eaf93_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        // Both indicators follow the saved modes, not the playlist objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlink() {
        // Without a time view the blinker is left running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Adapter callback for a row tap; negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id, which onContextItemSelected uses as
        // the playlist index. The ringtone entry also requires a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MI_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(MI_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MI_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MI_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MI_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607014170_c42a0eaf93_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if writing is now allowed and a request is
        // pending, continue to the storage permission step with the saved code and position;
        // otherwise forget the request.
        if (requestCode == REQ_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    requestStoragePermission(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // For handling button clicks.
    //
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Dispatches the transport and mode buttons by view id; a null view is ignored.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service first, so pressing play switches the
                    // service to this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Pass in the playlist index of current track, in case we haven't
                    // loaded a track yet.
                    //
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays our list; otherwise
                // they just move our playlist's current index and redraw, without starting
                // playback.
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // If not playing a track, just reset playlist to previous track
                    //
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // If not playing a track, just reset playlist to next track
                    //
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the icon, decides the current mode, so the toggle
                // stays correct after recreation.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not one of the track entries created by onCreateTrackMenu, so the
        // superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // gettingTrackItem.
        if (groupId == MI_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    gettingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound entry first obtains write-settings approval if needed, then storage
            // permission, before setTrackAsSound runs.
            case MI_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(RC_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MI_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(RC_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case MI_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(RC_SET_ALARM, itemId);
                    }
                }
                break;
            case MI_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String extra = describeTrack(selectedItem);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MI_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // The play intent for the downloaded track is wrapped in a PendingIntent
                        // with a fresh request code, so an earlier pending intent with the same
                        // code is not matched; a second PendingIntent reloading the playlist file
                        // rides along as an extra.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Plays the track once it has been downloaded.
                        //
                        Intent playIntent = new Intent(PRE + "audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(PRE + "extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(PRE + "extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607014170_c42a0eaf93_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(PRE + "extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1607014170_c42a0eaf93_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(PRE + "extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service gets the queue call directly; otherwise
                            // the same request goes as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.path, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(PRE + "AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(PRE + "extra.FROM_URI", selectedItem.path);
                                downloadIntent.putExtra(PRE + "extra.AUTOPLAY", true);
                                downloadIntent.putExtra(PRE + "extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MI_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Same fallback as download-and-play, but without autoplay or a play
                        // intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(PRE + "AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(PRE + "extra.FROM_URI", selectedItem.path);
                            downloadIntent.putExtra(PRE + "extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selectedItem.path);
                        }
                    }
                }
                break;
            case MI_DEQUEUE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.dequeue(selectedItem.path);
                    }
                }
                break;
            case MI_PLAY:
            case MI_SKIP_TO:
                playTrackAt(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MI_PAUSE_TRACK:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setRestoreState(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MI_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setRestoreState(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MI_REWIND_TRACK:
                // Rewind seeks to 0 when the row is the one playing, and resets the cache
                // service's saved position whenever that service is connected.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setRestoreState(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getPath(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getPath(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MI_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Without a connected cache service the deletion is requested by intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(PRE + "AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(PRE + "extra.FROM_URI", selectedItem.path);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(selectedItem.path);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores dialog and status state, then obtains a
        // playlist: built directly from resource arrays when not expandable, requested from the
        // manager when expandable, or taken from the manager when it already holds one.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Override action bar title.
        //
        setToolbarTitle(R.string.Audioplayer_1607014170_c42a0eaf93_activity_title);

        // Inflate the media controls.
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up recyclerview content.
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes don't alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppTitles.getTitleId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_KEY_BAD_7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_KEY_GETTING_TRACK_INFO);
            // A fetch that was in progress at save time also counts as restoring track info, which
            // forces a load with max age 0 below.
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean startedFromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(SAVE_KEY_AUTO_PLAY, -1);
            startedFromNotification = intent.getBooleanExtra(EXTRA_AUDIO_NOTIFICATION, false);
        } else {
            startedFromNotification = false;
        }
        // Saved state means recreation rather than a fresh launch, so autoplay is not armed then.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        if (!Audioplayer_1607014170_c42a0eaf93_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1607014170_c42a0eaf93_track_types,
                    R.array.Audioplayer_1607014170_c42a0eaf93_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while track info is shown or restored, one day otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // Non expandable playlists.
                //
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.Builder filled = builder.fromResources(this,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_files,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_titles,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_descriptions,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // Fresh start with a playlist already in the manager: recompute whether it is
            // expandable; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_types,
                        R.array.Audioplayer_1607014170_c42a0eaf93_track_files);
            }
            // If the manager is still expanding, progress shows now and PLAYLIST_EXPANDED hides
            // it.
            if (Audioplayer_1607014170_c42a0eaf93_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
            playlist = Audioplayer_1607014170_c42a0eaf93_PlaylistManager.getPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        }

        // Assign volume hardware keys to media stream.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Track info dialog: any button or cancel clears showingTrackInfo so it is not restored
        // later. Progress dialog: cancelling kills the running fetch and removes the dialog, so it
        // is built fresh next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Kill the info task.
                        //
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action always visible when enabled, and the refresh item only when
        // needRefreshAction is set, replaying any deferred progress request.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem targetItem = menu.findItem(R.id.share);
            if (targetItem != null) {
                targetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (targetItem != null) {
                    targetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    targetItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Attempt to re-load the ad after an initial failure.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch so its listener does not post dialogs to a destroyed activity;
        // unbinding already happened in onStop, so the service is only dropped here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Rebuild the UI.
                //
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // Share prefers the service's now-playing text plus, for remote items, the path;
                // otherwise the playlist's current item; an empty result falls back to the app
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, themeId)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Ids not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on each pause when the layout manager exists.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For track info it fills each section and hides
        // heading, divider and text when its field is null or empty. For the progress dialog it
        // starts the fetch that fits the item: stream stats for live items, asset metadata for
        // bundled files, file metadata otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set title.
                //
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the track_has_no_title string rather than
                    // leaving the header blank.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Set any artist heading and text.
                //
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Set any Album heading and text.
                //
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Set any year heading and text.
                //
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Set any shoutcast heading and text.
                //
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Set any description heading and text.
                //
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Post so the scroll view has been laid out.
                            //
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Kick off the task again so we have a current activity reference.
            //
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Stats are fetched only when the path differs from lastBadHtml; a match shows
                    // the dialog with empty stats at once.
                    if (isNewHtmlError(item.path)) {
                        gettingTrackItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.path});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                gettingTrackItem = item;
                // Metadata results replace the title only when non-empty; the description comes
                // from the playlist item and the stream section is cleared.
                FileMetadataTask.Listener metadataListener = new FileMetadataTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist,
                                           final String year) {
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Is this a file from the assets?
                //
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.path;
                        String folder = playlist.folder;
                        // The asset path is relative to the playlist folder when one is set, e.g.
                        // folder "music" and path "a.mp3" give "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        // openFd throws IOException, for example for a missing asset; the catch
                        // then shows the dialog with the playlist's own data.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what we know about the track.
                                    //
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.path});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes; OFF and any unlisted repeat value
        // check repeat_mode_off.
        MenuItem targetItem = menu.findItem(R.id.shuffle_mode);
        if (targetItem != null) {
            SubMenu subMenu = targetItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 0 is PERMISSION_GRANTED; the track position comes from permissionItemId, saved before
        // asking. The pending fields are cleared for every result, including a denial.
        switch (requestCode) {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(permissionItemId, SOUND_TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(permissionItemId, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(permissionItemId, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are reconciled with the manager when returning to the screen: a list in
        // EXPANDED status is expanded again, and a SAVED one is reloaded if no older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1607014170_c42a0eaf93_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog fields, the live scroll position of the track info text, the refresh
        // flags and the status text for onCreate to restore. The fetch item is stored only while a
        // fetch runs.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(SAVE_KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(SAVE_KEY_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds to the audio service with a START action unless already bound or binding,
        // registers the three local receivers once each, then refreshes the transport UI from
        // whatever service is known.
        super.onStart();

        // Grab the last type.
        //
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard against a second bind while the first is still pending.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(PRE + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(PRE + "broadcast.STATE_CHANGED");
            filter.addAction(PRE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(PRE + "broadcast.POSITION_CHANGED");
            filter.addAction(PRE + "broadcast.TRACK_CHANGED");
            filter.addAction(PRE + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(PRE + "SetRingtoneService.RINGTONE_SET");
            filter.addAction(PRE + "SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Get feedback from playlist manager.
        //
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // The reverse of onStart: saves an expandable playlist unless the manager is busy, cancels
        // cache sync, unbinds, unregisters receivers, forgets cached views and hides the refresh
        // progress.
        super.onStop();

        // Save current playlist if we expanded it rather than loaded
        // a predefined list.
        //
        if (playlistExpandable && !Audioplayer_1607014170_c42a0eaf93_PlaylistManager.isBusy(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called only after a bind was issued; calling it for an unbound
        // connection throws IllegalArgumentException.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called if activity has a toolbar.
     *
     * @param prominentColor
     * @param textColor
     */
    @Override
    protected void onToolbarSwatchReady(int prominentColor, int textColor) {
        // -1 means no prominent color, leaving the panel's background as it is; a text color of -1
        // is handled inside applyToolbarColor.
        if (prominentColor != -1) {
            toolbarColor = prominentColor;
            LinearLayout parentPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (parentPanel != null) {
                parentPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's playlist, apply the saved repeat and shuffle modes,
     * sync it to the service and redraw; NOT_LOADED falls back to expanding from resources; an
     * ERROR whose status is ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist was loaded from disk.
                //
                boolean syncActivePlaylist = true;
                // Decided before the playlist field changes: the service adopts the new list only
                // if it holds none or holds the same tracks as the old one. A null service also
                // sets false, which keeps the later audioService calls from running.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    syncActivePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1607014170_c42a0eaf93_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // LOADED also saves the list back and refreshes the playback UI, while
                    // EXPANDED only hides the refresh progress.
                    savePlaylistState();
                    if (syncActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isActivePlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncActivePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    syncActivePlaylist = false;
                }

                // Get shuffle and repeat mode from previously saved playlist.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1607014170_c42a0eaf93_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev291430.app640530.Audioplayer_1607014170_c42a0eaf93.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(PRE + "PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service events are ignored unless the service holds our list, so another player's
            // activity doesn't change this screen.
            if (!isActivePlaylist()) {
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra(PRE + "extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing shows the new title and resets time; Stopped resets and clears a real
                // status; Playing redraws everything; Paused shows play and blinks the time.
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.State.valueOf(playerStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // We're not playing anymore, clear the track info.
                        //
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the timer.
                //
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int time = intent.getIntExtra(PRE + "extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(PRE + "extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service has stopped and a real status is
                // still shown; empty or missing text becomes no_track.
                if (text != null && text.length() != 0) {
                    // If we're no longer playing, get rid of status which may be old.
                    //
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR is acted on here; its message replaces the title when present.
            if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(PRE + "extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files
    // on storage and with what the audio service is playing.
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity whose fields the worker thread reads.
         */
        Audioplayer_1607014170_c42a0eaf93 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Work is done only with both a playlist and a connected cache service; otherwise the
            // result is false and nothing is redrawn.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String path = listItem.path;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or whose storage is
                                    // unavailable, is marked uncached.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setState(path, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // item is a downloadable, non-live track.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLive()) {
                                        activity.audioCacheService.download(listItem.path);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setState(path, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its state otherwise.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled; play states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String path = listItem.path;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setState(path, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
