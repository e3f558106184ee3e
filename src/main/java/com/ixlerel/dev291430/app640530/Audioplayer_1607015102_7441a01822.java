/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, skip, seek and mode changes to a bound AudioService, through service-start
 * intents and direct calls. Loading, expanding and saving the playlist are handed to a separate
 * playlist manager service; its local broadcasts swap in the new playlist and push it into the
 * audio service. Broadcasts from the audio service drive the seek bar, the time labels, the title
 * and the play/pause buttons. The audio service is bound in onStart and unbound in onStop along
 * with the three local receivers, so most refresh paths expect audioService to be null. Context
 * menu actions on a row reach track info dialogs, ringtone assignment gated by the write-settings
 * and storage permissions, sharing, and audio cache operations.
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
import android.content.res.Resources;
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

public class Audioplayer_1607015102_7441a01822
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Background colour of the music control bar. It is set only when onToolbarSwatchReady
     * receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists yet, it
     * survives recreation through the saved bundle, and it is compared with the no_track string to
     * decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and is cleared in onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service instance set by cacheServiceConnection. When it is null, the cache actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each of the three local receivers is created and registered in onStart only while its field
     * is null, then unregistered and nulled in onStop, so a repeated onStart never registers a
     * receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private Audioplayer_1607015102_7441a01822.CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * URI of the last live stream whose info lookup came back null or empty. A request for the
     * same URI skips the network lookup and shows the item without stats. It is volatile because
     * the StreamInfoTask callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Contents and scroll offset of the track info dialog. showTrackInfo or the metadata callback
     * fills them, and they are saved in onSaveInstanceState so the dialog can be filled again
     * after recreation. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when that dialog is
     * prepared, and cleared when the lookup finishes, fails or is cancelled. A non-null value in
     * the restored bundle makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private CacheConnection cacheHandle;
    /**
     * True when Playlist.isExpandable reports extra tracks for this player's resource arrays. In
     * that case the playlist comes from the manager service, is saved in onStop if the manager
     * says it is unsaved, and is refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create not launched from a notification. The first time both a playlist
     * and a bound service exist, track 0 starts if the service is idle for this playlist, and the
     * flag is cleared.
     */
    private boolean initialLoad;
    private boolean configChanging;
    /**
     * Refresh action found in onCreateOptionsMenu when needRefreshAction is set, otherwise null.
     * startRefreshProgress and stopRefreshProgress act on it only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh action stays in the options menu. It is true whenever the
     * playlist is expandable, and it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
     * replays it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Cached control views are found lazily by their setters. onStop clears seekBar and
     * trackTitleView so that the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the application title resource has not been resolved yet; onCreate resolves it
     * once.
     */
    int appTitleId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for icons and time labels. applyThemeColors replaces both; the initial value
     * applies only until it runs.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * These switches gate the ringtone, notification, alarm and share entries of the row context
     * menu and their handlers. shareMenuEnabled decides whether the toolbar share action is kept
     * or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean firstLaunch = true;
    /**
     * True while the track info dialog should be shown. Dismissing or cancelling that dialog
     * clears it, and its saved value sets the playlist load age on recreation.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is replaced by the service's own instance when the two match
     * on connection, or by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Visibility that the next blink tick applies. It starts false, so the first tick hides the
     * current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Handler bound to the thread that creates the activity. Dialog changes from the info task
     * callbacks are posted here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none. It is played
     * once, when both playlist and service are ready, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through its serviceRef, and the result of get() is
            // cast, so this connection must only be used with AudioService.
            Audioplayer_1607015102_7441a01822.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh first, so the controls reflect whatever the service is already doing before
            // the playlists are reconciled.
            refreshPlayerState();

            // A service that is already paused on this playlist starts the time blink here,
            // because the receiver starts it only on a Paused state change.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist from the start, with no
                // offset and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance, so the current index and status are shared, and the
                    // adapter is pointed at the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit auto-play index takes priority over initialLoad. A track starts only
                // if the service is stopped, or paused on a different playlist, so something
                // already playing here is not restarted. Either way both triggers are used up.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    initialLoad = false;
                } else {
                    if (initialLoad) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }

            // Indicators are refreshed after the playlist swap, since the mode getters can fall
            // back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindRequested stays true here, so onStart does not bind again while disconnected,
            // and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Stores the cache service and gives it the shared cache file name and this player's
            // playlist cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFileName("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Audioplayer_1607015102_7441a01822_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache service's reference is dropped along with the bound flag when the
            // connection is lost.
            cacheHandle = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Flips visibility on each call, so the rate at which BlinkController calls it sets the
        // blink rate. It does nothing until setCurrentTime has found the time view.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and, while the service is playing, reposts itself every 1000 ms
     * on the seek bar. The chain ends on the first run that finds playback stopped, or once the
     * seek bar or service is gone. A position of -1 shows 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A lightVibrantColor of -1 leaves the control bar background alone. applyThemeColors still
     * runs with the primaryColor argument, and that argument in turn falls back to the theme
     * colour when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int primaryColor) {

        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Empty body with no super call, so the base activity's handling of this hint does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607015102_7441a01822_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent activity class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds views, restores the saved state, decides between initial playback and auto-play, and
     * chooses how the playlist is obtained: built at once from resources, loaded or expanded by
     * the manager service, or taken from a manager that already holds one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607015102_7441a01822_activity_title);

        // Inflated with NO_ID as the inflated id, so the inflated root keeps the id from its own
        // layout. A null inflation result hides the stub.
        ViewStub musicBar = (ViewStub) findViewById(R.id.music_controls);
        if (musicBar != null) {
            musicBar.setLayoutResource(R.layout.music_controls);
            musicBar.setInflatedId(ViewStub.NO_ID);
            View inflated = musicBar.inflate();
            if (inflated == null)
                musicBar.setVisibility(View.GONE);
        }

        // Each control is optional in the layout; only the ones found get this activity as their
        // click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null)
            prevTrackButton.setOnClickListener(this);

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null)
            nextTrackButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler view is required: it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1)
            appTitleId = AppTitles.getTitleResId(this);

        boolean needCheckPlaylistStatus = false;

        // Restores the dialog state, the title and the menu flags written by onSaveInstanceState;
        // every key must match the one used there.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup that was running at save time forces the playlist load below to
            // use a max age of 0.
            if (pendingTrackItem != null)
                needCheckPlaylistStatus = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // AutoPlayTrack is read only on a fresh create, so a configuration change does not play
        // the same track again.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            if (intent != null)
                fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation or a notification launch means playback is already under control elsewhere,
        // so the automatic start of track 0 is disabled.
        if (savedInstanceState != null || fromNotification) {
            initialLoad = false;
        } else {
            initialLoad = true;
        }

        // No playlist held by the manager: expandable content is requested from the manager
        // service, while a fixed playlist is built here from resources.
        if (!Audioplayer_1607015102_7441a01822_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015102_7441a01822_track_types, R.array.Audioplayer_1607015102_7441a01822_track_files); /* have extra tracks */
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A restore that was showing or fetching track info asks for max age 0; otherwise
                // 86400000 ms (24 hours) is sent as MAX_AGE_MILLISECS.
                if (!showingTrackInfo && !needCheckPlaylistStatus) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The fixed playlist is built synchronously from the files, titles, descriptions
                // and types arrays, under the same key as expandPlaylist and with the current
                // shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1607015102_7441a01822/playlist_11";
                expander = expander.fromResources(this, R.array.Audioplayer_1607015102_7441a01822_track_files, R.array.Audioplayer_1607015102_7441a01822_track_titles, R.array.Audioplayer_1607015102_7441a01822_track_descriptions, R.array.Audioplayer_1607015102_7441a01822_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager already holds a playlist. On a fresh create, expandability is
            // recomputed; after recreation the saved flags stand. A busy manager shows refresh
            // progress, which is deferred if the menu does not exist yet.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015102_7441a01822_track_types, R.array.Audioplayer_1607015102_7441a01822_track_files); /* have extra tracks */
            }
            if (Audioplayer_1607015102_7441a01822_PlaylistManager.isBusy(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colours from the toolbar theme, until a swatch colour
        // arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * For expandable playlists, resyncs with the manager when returning from the stopped state: an
     * EXPANDED status runs the expansion again, and a SAVED status reloads with a max age of
     * 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1607015102_7441a01822_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if needed. bindRequested blocks a
        // second bind before the connection callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the audio service through the local broadcast manager.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with the current service reference before any broadcast
        // arrives.
        refreshPlayerState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored whenever the screen leaves the foreground, and
        // restoreListPosition scrolls back to it.
        saveListPosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the manager to save the playlist when it reports it unsaved, so expanded content
        // survives the process.
        if (playlistExpandable && !Audioplayer_1607015102_7441a01822_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while the connection is still pending, matching the bindRequested set in
        // onStart or playTrack.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next refreshPlayerState or setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending item dropped, so a late callback finds no
        // pending state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // The item of a running info lookup is parcelled so onCreate can tell that a lookup was
        // interrupted.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written, and a restore reads 0 instead.
        if (showingTrackInfo && infoDialogView != null) {
            View dialogView = infoDialogView.findViewById(R.id.scrollview);
            if (dialogView != null) {
                trackInfoScrollY = dialogView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share;

        // Depending on shareMenuEnabled, the share action is either forced into the toolbar with
        // its share icon or removed from the menu.
        if (shareMenuEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed now that the item is known.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // base class unchanged.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, because refreshList restores it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes first from the service's now-playing text, unless it is empty
                // or equals no_track, with the item URI appended when it is shareable. Without a
                // loaded track it comes from the local current item, and as a last resort from the
                // app title. Example: text "Song" with a shareable URI gives the listening_to text
                // for "Song" followed by a space and the URI.
                String nowPlaying = "";
                AudioItem currentTrack = null;
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackText);
                    }
                    currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        currentTrack = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentTrack);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop is sent as a service-start intent with the service's stop action; with no
                // service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }

        // Unhandled items go to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the current shuffle mode; any mode other than
        // SEQUENTIAL shows as shuffle on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = shuffleSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Checks the repeat entry matching the current mode; unknown modes show as repeat off.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        Intent intent;

        switch (v.getId()) {
            // The service first gets the activity's playlist with offset 0, then a play intent for
            // the playlist's current index, or 0 without a playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local playlist cursor moves and the list redraws.
            case R.id.prev:
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Mirrors prev: the service advances when active; otherwise the local cursor advances
            // with a MANUAL reason.
            case R.id.next:
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
                break;
        }
    }

    /**
     * Dialog 2 is the track info dialog built around infoDialogView; dialog 3 is an indeterminate
     * progress dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(infoDialogView)
                        .a(new DialogInterface.OnClickListener() {
                            // Closing or cancelling the dialog clears showingTrackInfo, so
                            // recreation does not treat it as open.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one. With no task running,
                // cancelling leaves the dialog registered.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Fills the info dialog from the trackInfo fields. Each of artist, album, year,
                // stream stats and description shows its heading, rule and text only when the
                // field is non-empty, and hides all three otherwise. The title falls back to
                // track_has_no_title.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView metadata;
                    metadata = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (metadata != null) {
                        metadata.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the newly set text has been laid out.
                            final ScrollView scroller = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the lookup for pendingTrackItem. The lookup is
            // chosen by source: stream stats for live streams, asset metadata for assets, and file
            // metadata otherwise.
            case 3: {
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.source.isLiveStream()) {
                        // A live stream is queried unless its URI equals lastBadHtml. A query
                        // returning null or the shared empty stats object, compared by identity,
                        // records the URI so the next request skips the network.
                        if (differsFromLastBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.Callback callback;
                            callback = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamStats stats) {
                                    if (stats == null || stats == StreamStats.empty()) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, stats);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            // A stream already known to give no stats goes straight to the dialog
                            // with empty stats.
                            showTrackInfo(trackItem, StreamStats.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Callback callback;
                        callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final Metadata metadata) {

                                // Task state is cleared before posting, so a cancel that arrives
                                // in the meantime finds nothing to cancel.
                                pendingTrackItem = null;
                                trackInfoTask = null;

                                if (mainHandler != null) {
                                    // Dialog changes are posted to mainHandler, so they run on the
                                    // activity's thread whatever thread calls the callback.
                                    // Without metadata, the item's own title is used and the
                                    // artist, album and year fields are blanked.
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if (metadata != null) {
                                                trackInfoTitle = metadata.title;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoAlbum = metadata.album;
                                                trackInfoYear = metadata.year;
                                            } else {
                                                trackInfoTitle = trackItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty:
                        // "a.mp3" in folder "music" opens "music/a.mp3". If opening fails, the
                        // task state is cleared and the info dialog shows the item without stats.
                        if (trackItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new FileMetadataTask(callback);
                            ((FileMetadataTask) trackInfoTask).execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is only removed, through a posted
                    // call, since there is nothing to look up.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The menu item id is the row position and the group id selects the action. Id -1 is passed to
     * the base class without being read.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem selectedItem;
        Intent intent;
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Ringtone assignment (groups 1 to 3) needs system write-settings permission first,
            // then storage permission; each step records the request and resumes through
            // onActivityResult or onRequestPermissionsResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenAssign(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenAssign(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenAssign(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares the selected item as plain text. Missing playlists or items show an error
            // toast, and no chooser is started.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    String message = "";
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            message = getNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Opens the progress dialog, which starts the info lookup for the selected item.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live item and then plays it. The play intent carries the
            // index, the playlist id, the manager prefix, the title and a nested intent that
            // reloads the playlist file. Distinct request codes from RequestCodes.next keep the
            // two PendingIntents from being merged with each other or with earlier ones.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607015102_7441a01822_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audioplayer_1607015102_7441a01822_PlaylistManager.createLoadIntent(this, "Audioplayer_1607015102_7441a01822_playlist.json");
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback for cacheable, non-live items, through the bound
            // service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Resets the saved playback position to 0. If the item is the service's current track,
            // the service also seeks to 0 with auto-resume off. The list redraws only when
            // something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) apply only when the row is the current track of the
            // playlist the service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the row context menu, with the row position as each item id and the action as the
     * group id. Invalid positions or a missing playlist produce no menu at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (item != null) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry appears only on devices that report telephony; notification, alarm
        // and share depend only on their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service exists and holds a playlist matching the one shown here; most
        // control paths use it to decide between service commands and local changes.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Clears the task state at once, then posts the dialog build. With stats, the title gets the
     * server title after a blank line, e.g. "Track A" and "Server B" give "Track A", two line
     * separators, "Server B". The stats text lists the online status, listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo(AudioItem item, StreamStats result) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            final AudioItem info = item;
            final StreamStats shoutcast = result;
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (shoutcast != null && shoutcast != StreamStats.empty()) {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = shoutcast.getServerTitle().length() > 0 ? info.title + ls + ls + shoutcast.getServerTitle() : info.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(ls);
                        sb.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)).append(ls);
                        sb.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)).append(ls);
                        sb.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners)).append(ls);
                        sb.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(info.uri);
                }
            });
        }
    }

    /**
     * Records the pending request, then asks for storage permission, showing a rationale dialog
     * first when the platform says one is due. The request code equals the ringtone type (1 to 3),
     * which onRequestPermissionsResult maps back. With permission already granted, the assignment
     * starts at once and the pending fields are reset.
     */
    private void requestStorageThenAssign(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the positive button asks for the permission; any other
                                // button, or cancelling, clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1607015102_7441a01822.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and, after confirmation, opens the system screen for managing
     * write-settings for this package with request code 50. onActivityResult then continues with
     * the storage step.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed by requestStorageThenAssign; a
        // grant starts the matching assignment for pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                // If the permission request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If the permission request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If the permission request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including results
        // passed on to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // On return from the settings screen, the storage step runs only if writing is now
                // allowed and a request is still recorded; otherwise the request is dropped.
                if (canWriteSystemSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenAssign(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API level 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI counts as already
     * known bad.
     */
    private boolean differsFromLastBadHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /** Reconciles the audio cache entries with the playlist and the playback state. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audioplayer_1607015102_7441a01822 activity;

        /**
         * Returns Boolean true when any cache entry was changed. Without a service, only the
         * downloaded flags are checked against the files. With a service, queued and playing
         * states are also reconciled against the current item.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean requestSave = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheOnline = CacheSettings.isCacheEnabled();
                boolean downloadMode = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrent = false;
                AudioItem currentItem = null;

                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getEntry(uri);
                                if (entry.downloaded) {
                                    // An entry counts as cached only when caching is enabled, the
                                    // file name is non-empty and the file exists; so with caching
                                    // disabled every downloaded entry is marked not downloaded.
                                    boolean cached = cacheOnline && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(entry.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        requestSave = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheOnline && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(entry.fileName)).exists();
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    requestSave = true;
                                }
                            }
                        }
                    }
                } else {
                    isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and isCurrent is false in any case, so no row gets a live
                    // state.
                    currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getEntry(uri);
                                if (entry.downloaded) {
                                    boolean cached = cacheOnline && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(entry.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        requestSave = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheOnline && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(entry.fileName)).exists();
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    requestSave = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, entries still QUEUED are queued again if
                                // cacheable and not live; otherwise a PLAYING or STREAMING state
                                // left on a track that is not current becomes STOPPED.
                                if (downloadMode && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !current) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            requestSave = true;
                                        }
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves the state as
                            // it is.
                            if (isCurrent && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    requestSave = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        requestSave = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                }
            }

            return requestSave;
        }

        @Override
        protected final void onPostExecute(Object value) {

            // Redraws the list only when the task was not cancelled and reported a change.
            Boolean requestSave = (Boolean) value;
            if (!isCancelled() && requestSave) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Sequential mode resets the shuffle icon and tints it with the secondary colour; shuffle
     * keeps the drawable and uses the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when SHUFFLE is chosen. The service's
     * playlist gets the same mode, and it is shuffled only when its order differs from the local
     * one. The mode is saved with commit, which writes synchronously, and msg, when non-empty, is
     * shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Each repeat mode picks an icon and tint: ALL_TRACKS uses the repeat icon in the primary
     * colour, ONE_TRACK the repeat-one icon in the primary colour, and OFF the repeat icon in the
     * secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This theme tint is replaced at once by the primary colour filter on the next
                    // line.
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, saves the mode
     * under REPEAT_MODE with commit and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored; any other row click plays that track.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A single Toast is reused, so rapid changes replace its text instead of queueing new toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary colour is the foreground colour of the toolbar theme, if the theme
     * attribute exists; otherwise it is the given colour. The secondary colour derives from that
     * theme and the primary colour, and stays equal to the primary when no theme is set.
     */
    private void applyThemeColors(int lightVibrantColor) {

        if (lightVibrantColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = lightVibrantColor;
        }

        secondaryColor = primaryColor;
        int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, currentTheme), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Formats an item as title plus a parenthesised list of artist, album and year, keeping only
     * the non-empty ones separated by ", ", then the URI when the item is shareable. Example:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)". An item without a title uses
     * its URI. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            nowPlaying = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", ";
                        nowPlaying += album;
                    }
                    if (hasYear) {
                        nowPlaying += ", ";
                        nowPlaying += year;
                    }
                } else {
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                }
                nowPlaying += ")";
            }
            String streamUri;
            if (item != null && item.isShareable()) {
                streamUri = item.uri;
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += streamUri;
            }
        } else if (item != null) {
            String streamUri;
            streamUri = item.uri;
            if (streamUri != null && streamUri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Needs mounted external storage and a valid, non-live item. A ringtone also needs telephony.
     * The item, the playlist folder and the RingtoneManager type are sent to SetRingtoneService;
     * each failure shows a toast naming the problem.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent streamIntent = new Intent(this, SetRingtoneService.class);
                            streamIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                            streamIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            streamIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(streamIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Ringtone request waiting for a permission step; -1 in either field means none.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Receives the ringtone service's success and error actions; both branches are empty, so
     * results have no visible effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
     * service is on the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            String msg;

            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {

                String audioState = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);

                switch (state) {
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Stopped resets the bar and the time to 0:00, shows play and stops the blink.
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blink on the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the progress to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        msg = "0:00";
                        setCurrentTime(msg);
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are applied only while a seek bar is cached; the value moves
                // the bar and formats the current-time label.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty now-playing text shows no_track. A non-empty one is blanked while the
                // service is stopped, unless the title already shows no_track.
                msg = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                } else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            } else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                msg = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: the service is updated only if it has
                // no playlist or held one matching the old playlist.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The saved shuffle and repeat modes are applied to the loaded playlist, then the
                // service is synced, the list and indicators refresh and the playlist is saved
                // again.
                Playlist newPlaylist = Audioplayer_1607015102_7441a01822_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // After a load the player state is refreshed, and a paused service on this
                    // playlist resumes the time blink.
                    refreshPlayerState();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, without saving here (expansion was requested with
                // SAVE_AFTER_EXPANDING) and without refreshing the player state; the refresh
                // progress then stops.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1607015102_7441a01822_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING stops the refresh progress; other statuses leave it
                // running. The status extra must name a PlaylistStatus constant.
                String pmStatus = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (pmStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At the call sites, playlist already equals newPlaylist, so the isSame check compares the
        // service's playlist with the new one. If the service holds some other playlist that does
        // not match, it is left alone. For a matching one, the current index is carried over: the
        // service's index is kept when it still points at the service's current item, otherwise
        // the item is searched by identity and then by URI. The service's state is then copied
        // into the new playlist's status.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.status = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and scrolls to the
     * saved row. With a bound service, an auto-play index or the initial load may start playback.
     * Without a service the flags stay set for onServiceConnected to handle.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607015102_7441a01822));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (initialLoad) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Neither trigger is pending, so the return skips clearing initialLoad.
                return;
            }

            initialLoad = false;
        }
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences file, not the shared mode preferences; with no
        // saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the player
            // status and current track index are stored with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.status.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the expander settings, with no resource arrays
     * attached, then asks the manager service to expand from the four resource arrays and save the
     * result to the JSON file. The refresh progress runs until an EXPANDED or ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1607015102_7441a01822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1607015102_7441a01822/playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1607015102_7441a01822_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015102_7441a01822_track_files);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015102_7441a01822_track_titles);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015102_7441a01822_track_descriptions);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015102_7441a01822_track_types);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015102_7441a01822_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the JSON playlist file, passing the caller's maximum
        // age in milliseconds; the result arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.action.LOAD", null, this, Audioplayer_1607015102_7441a01822_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015102_7441a01822_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because the stored value defaults to OFF, the playlist and service fallbacks apply only
        // if getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value defaults to SEQUENTIAL, so the fallbacks apply only
        // without preferences.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName;
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName;
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in a private preferences file named by this fixed string,
        // separate from the activity's own preferences.
        return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Counts a missing telephony service as telephony present; only an explicit
        // PHONE_TYPE_NONE returns false.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {

        // With the refresh item present, progress starts on it now and the deferred flag is
        // cleared; otherwise the flag is set so onCreateOptionsMenu starts it later.
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    private void stopRefreshProgress() {
        // Stops progress on the refresh item if it exists and clears any deferred start in either
        // case.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and does nothing when the layout has none. When the
     * service is on this playlist, it sets the range, position, labels and title from the loaded
     * track, starts polling while playing and installs the seek listener. Otherwise every control
     * is reset to the idle state.
     */
    private void refreshPlayerState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int total;
                    int position;
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is set or the status is no_track, so messages such as
                    // errors are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    String label;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTime(label);

                    total = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    label = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(label);

                    // Starts the once-per-second progress chain; progressUpdater keeps it going
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. User drags always update the time
                // label but seek only while this playlist is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static setter before starting
        // SAVE, since the intent carries only the file name.
        Intent saveIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015102_7441a01822.PlaylistManager.action.SAVE", null, this, Audioplayer_1607015102_7441a01822_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015102_7441a01822_playlist.json");
        Audioplayer_1607015102_7441a01822_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopTimeBlink() {

        // Needs the time view to be found already; it stops the blinker and leaves the label
        // visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only while playing a playlist the service holds; in all other
        // cases the play button shows.
        boolean canPlayPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // True only when external storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The same click listener is passed for both buttons, so callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    private void setTrackTitle(String title) {

        // The text is stored even when the title view cannot be found, so it can be saved and
        // compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, then reads the item from the adapter at that index. Nothing
     * plays without an adapter item or a service. The service gets the playlist and a play intent.
     * If it is not bound yet, the same intent is used to bind; otherwise the controls refresh at
     * once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        AudioItem item = null;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped, so the next refresh looks it up again and may
                // replace the title with the new track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }
}
