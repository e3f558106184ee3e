/*
 * Activity that lists audio tracks, plays them through a bound AudioService and mirrors the
 * service's state in a control bar with play/pause, previous/next, shuffle, repeat, a seek bar and
 * time labels. The playlist is built in one of two ways. Plain string-array resources are turned
 * into a playlist directly in onCreate. Expandable arrays go through PlaylistManager service
 * intents, whose results come back as local broadcasts while the playlist object itself passes
 * through a static shared slot. onStart binds the service and registers three local receivers that
 * onStop releases again, and auto-play waits until refreshList or onServiceConnected first sees
 * both a playlist and a service. Per-row context menus fetch track info behind a progress dialog,
 * set a track as a sound after a two-step permission check, share it, or drive cache actions,
 * while shuffle and repeat choices persist in preferences and override the playlist's own modes.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audioplayer_1607014968_08c6e28712 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Type string reported by getActivityTypeForAnalytics.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Playlist file name handed to every PlaylistManager request made here: load, save, expand,
     * and the load intent nested inside a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1607014968_08c6e28712_playlist.json";
    /**
     * Id stamped on each playlist this activity builds, both the static one in onCreate and the
     * skeleton sent out for expansion.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1607014968_08c6e28712/playlist_9";
    /**
     * Cache data file name set on AudioCacheService once cacheConnection connects, alongside the
     * index name audio_cache.dat.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1607014968_08c6e28712_cache.dat";

    private static boolean firstRun = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about this activity under the
     * material key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch colour, painted onto the music controls bar in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Local broadcast manager obtained in onCreate and used to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field holds an instance only between onStart and onStop. The null check in
     * onStart keeps a receiver from being registered twice, and onStop nulls the field after
     * unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Audio playback
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound playback service, read from the binder in onServiceConnected. It stays set after a
     * disconnect and is cleared only in onDestroy, so every use checks it for null rather than
     * relying on audioBound.
     */
    private AudioService audioService;
    /**
     * Cache service, set only by cacheConnection. Where it is null, the context-menu actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly; removal
     * from the cache is skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved with the instance state so a recreated dialog
     * scrolls back to it; every freshly fetched result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * The six trackInfo strings are what the track info dialog shows, and a section is hidden when
     * its string is null or empty. They are filled by the fetch callbacks or setTrackInfo and
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when the info menu entry is chosen and cleared
     * when a result arrives or the fetch is cancelled; saving it as a parcelable lets a recreated
     * activity fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose stats lookup returned null. isNewBadHtml compares against
     * it, so the same stream is then shown with empty stats instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be up; its button and cancel listeners clear
     * it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays need expansion through PlaylistManager instead of being built
     * directly in onCreate. It also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item stays in the options menu; onCreateOptionsMenu removes the
     * item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set only for a fresh launch that did not come from the notification, and cleared after the
     * first auto-play check that has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It wins over autoPlayPending and is
     * consumed by the first check, whether or not playback actually starts.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retained;
    /**
     * Refresh menu item found in onCreateOptionsMenu. It is null until the menu is built, or when
     * the item was removed, and in that case progress requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean cacheBound;
    private CacheConnection cacheLink;

    /**
     * Playlist the list shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the one PlaylistManager hands over after a load or an expansion.
     */
    private Playlist currentPlaylist;
    /**
     * Row index waiting on a permission step, -1 for none; it is always set and cleared together
     * with permissionRequestCode.
     */
    private int pendingPosition = -1;

    /**
     * Managed dialog ids: this one is the indeterminate progress dialog shown while track info is
     * fetched, and DIALOG_TRACK_INFO is the dialog that shows the result.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Base of the analytics event name; analyticsEventName lower-cases it and appends _event.
     */
    private static final String LABEL = "Audio";
    private static final int DIALOG_TRACK_INFO = 2;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * One Toast reused by showToast, with its text replaced on each call, so repeated mode taps
     * reuse a single toast instead of creating new ones.
     */
    private Toast statusToast = null;
    /**
     * Tints for the control bar; this starting value holds until applyThemeColors writes both
     * fields.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioBound is set when the connection arrives, and bindRequested as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is released too.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers, so turning one off
     * removes the entry and also ignores a stale selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blinker will apply to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so the runnables posted to it touch dialogs
     * and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Title id cached from AppTitles; it supplies the fallback share text when a track gives no
     * description.
     */
    int appTitleId = -1;
    /**
     * Pending sound request: 1 for ringtone, 2 for notification, 3 for alarm, the same numbers as
     * the context-menu groups; -1 means none.
     */
    private int permissionRequestCode = -1;

    // Toggles the current time view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so early ticks do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes the label alternate on every tick; startTitleBlink
                // stops the blinker and forces the label visible again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607014968_08c6e28712_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was extracted, so the control bar keeps its current background.
     * The button colour is applied either way, and -1 there makes applyThemeColors resolve colours
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int sw, final int btnColor) {
        if (sw != -1){
            swatchColor = sw;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(btnColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the analytics event name, here audio_event; toLowerCase uses the default locale.
     */
    private static String analyticsEventName() {
        return LABEL.toLowerCase() + "_event";
    }

    /**
     * Builds share text for a row. It takes the title plus a bracketed list of whichever of
     * artist, album and year are non-empty, then adds the item's uri when it is a web link. A null
     * item, or an item with neither title nor uri, gives an empty description, and the result
     * always goes through the listening_to format.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String detail = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                // Parts are joined with a comma and a space. For example title T, artist A, empty
                // album and year 1999 give T (A, 1999), while a year alone gives T (1999).
                if (showArtist || showAlbum || showYear) {
                    detail += " (";
                    if (showArtist) {
                        detail += artist;
                        if (showAlbum) {
                            detail += ", " + album;
                        }
                        if (showYear) {
                            detail += ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            detail += album;
                            if (showYear) {
                                detail += ", " + year;
                            }
                        }
                        else if (showYear) {
                            detail += year;
                        }
                    }
                    detail += ")";
                }
                description = detail;
                // A web link is appended after a space, for example T (A) followed by the uri.
                if (item.hasWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. It
     * either builds the playlist directly from resource arrays, starts a PlaylistManager load for
     * expandable lists, or, when a load is already running, waits for that load's broadcast.
     * Playback waits for the service bind started in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607014968_08c6e28712_activity_title);

        // The controls bar is a ViewStub filled from music_controls. With NO_ID the inflated root
        // keeps the id from its own layout rather than being given a new one, and the stub is
        // hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause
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

        // Previous, next, shuffle and repeat
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never alter its own size, so row
        // updates don't relayout the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTitles.getTitleId(this);
        }

        // True when the info dialog was up or a fetch was pending at save time; it changes the
        // load's maximum age below from 24 hours to 0.
        boolean trackInfoInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoInProgress = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and refreshPlaybackUi
            // decides whether to replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch, so a recreation or a tap on the playback
        // notification leaves current playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // When no load from an earlier instance is running, the playlist is either loaded through
        // PlaylistManager, for expandable arrays, or built right here from the four resource
        // arrays.
        if (!Audioplayer_1607014968_08c6e28712_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1607014968_08c6e28712_track_types,
                    R.array.Audioplayer_1607014968_08c6e28712_track_files);
            // An expandable list keeps the refresh item and starts a load; the PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast continues from there.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the value goes out as the MAX_AGE_MILLISECS extra of
                // the load request.
                long maxAgeMillis = (showingTrackInfo || trackInfoInProgress)?
                    0:86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Static list: the expander is filled from the files, titles, descriptions and
                // types arrays and takes the saved shuffle and repeat modes. refreshList then
                // installs the result in the adapter and may auto-play.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                final Playlist.PlaylistExpander loaded = expander.addTracks(this,
                    R.array.Audioplayer_1607014968_08c6e28712_track_files,
                    R.array.Audioplayer_1607014968_08c6e28712_track_titles,
                    R.array.Audioplayer_1607014968_08c6e28712_track_descriptions,
                    R.array.Audioplayer_1607014968_08c6e28712_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                currentPlaylist = loaded.build();
                refreshList();
            }
        }
        else {
            // A load is already running, so its broadcast will deliver the playlist. The flags are
            // worked out again only for a fresh start; otherwise the restored ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1607014968_08c6e28712_track_types,
                        R.array.Audioplayer_1607014968_08c6e28712_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred through
            // startProgressWhenReady if the menu isn't built yet.
            if (Audioplayer_1607014968_08c6e28712_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's colours until onToolbarSwatchReady
        // supplies a button colour.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless a bind is live or
     * pending, registers the three local receivers and redraws the controls. onStop undoes each of
     * these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev291430.app640530.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for service state, now-playing text, position, track change and error
        // broadcasts; AudioServiceReceiver ignores them all unless this playlist is the one loaded
        // in the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }
        // PlaylistManager results arrive through these actions: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }

        // While audioService is still null this shows the idle state; onServiceConnected calls it
        // again once the service is available.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll position and current track are written to this activity's preferences before
     * the activity can be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed according to the manager's
     * recorded status. An expanded list is expanded again, a saved one is reloaded with the
     * 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAds();

            PlaylistStatus status = Audioplayer_1607014968_08c6e28712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache work, unbinds
     * the service, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1607014968_08c6e28712_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but hasn't connected yet, and resetting
        // both flags lets the next onStart bind again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again, and a
        // null titleView also lets refreshPlaybackUi reset the title from the service.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * Cancelling the fetch and clearing pendingItem keeps a pending info lookup from carrying on.
     * audioService is cleared here and nowhere else.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the instance as retained across a configuration change and passes the superclass
     * result through unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Stores the track info state, the pending fetch item, the refresh flags and the title. The
     * dialog's scroll offset is read from its scroll view only while the dialog is showing;
     * otherwise no offset is stored, and the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when disabled. The refresh item
     * is kept only when needRefreshAction is set, and a progress request made earlier is carried
     * out now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater matInflater = getMenuInflater();
        matInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(matInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Row taps play that row; negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(final int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group carries the action code and the item id carries the row index, which is how
     * onContextItemSelected recovers both. The ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu conMenu, final int i) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(i)) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
                conMenu.setHeaderTitle(item.title);
                conMenu.add(6, i,
                        0, R.string.audio_context_menu_track_info);
            }
            else {
                conMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                conMenu.add(1, i,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                conMenu.add(2, i,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                conMenu.add(3, i,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                conMenu.add(4, i,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group with the item id as the track index. An id of -1 or an unknown group
     * goes to the superclass, and every handled group returns true even when its checks skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int i = item.getItemId();
        if (i != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Track info: the item is stashed and the progress dialog shown; the fetch itself
                // starts in onPrepareDialog.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one path. Without system-settings write
                // access the settings screen is opened first; otherwise storage permission is
                // checked next in setAsSoundOrRequest.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrRequest(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrRequest(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrRequest(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;
                // Shares the row's description as plain text, falling back to the app title; a
                // missing item or playlist shows a toast and nothing is sent.
                case 4:
                    if (shareMenuEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(i);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, appTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                // Queues a download for remote, non-live tracks. It calls a bound cache service
                // directly, or starts the service with a DOWNLOAD intent that doesn't auto-play.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Download then play: a PLAY PendingIntent is handed to the cache service together
                // with the download request. It carries the track index, playlist id, manager
                // prefix, title and a nested PendingIntent that reloads the playlist.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the two
                            // PendingIntents distinct, since PendingIntent matching ignores
                            // extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = currentPlaylist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent(
                                    "com.ixlerel.dev291430.app640530.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1607014968_08c6e28712_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audioplayer_1607014968_08c6e28712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAndPlay(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Removing from the cache needs a bound cache service; without one nothing
                // happens.
                case 13:
                    if ((cacheService != null) && (currentPlaylist != null)) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            cacheService.removeFromCache(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service isn't bound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the row, the same as a row tap.
                case 14:
                case 15:
                    playTrack(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of this playlist in
                // the service; startPosition 0 and autoStart off are set before the action is
                // sent.
                case 16:
                    if ((audioService != null) && (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i))) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i))) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewind: the current track is seeked to 0 in the service and its cache position
                // reset, while any other row only has its cache position reset. The list is then
                // redrawn so position indicators update.
                case 18:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean updateCacheIndicator = false;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(
                                        currentPlaylist.getUri(i), 0);
                            }
                            updateCacheIndicator = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(
                                    currentPlaylist.getUri(i), 0);
                            updateCacheIndicator = true;
                        }
                        if (updateCacheIndicator) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both its button and a cancel mark it closed. Cancelling the progress
     * dialog stops the fetch and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_INFO: {
                ProgressDialog loadingDialog;
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(this
                        .getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audioplayer_1607014968_08c6e28712.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                // Prepared in onPrepareDialog().
                dialog = loadingDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including managed dialogs restored after recreation. For the info
     * dialog it fills each section from the trackInfo fields; for the progress dialog it starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String s;
        if (id == DIALOG_TRACK_INFO) {
            // Artist, album, year, stream stats and description each have a heading, a line and a
            // text. All three are hidden when the value is null or empty, and shown with the text
            // otherwise.
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    s = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(s);
                }
                final View headArt = trackInfoView.findViewById(R.id.artist_heading);
                final View lineArt = trackInfoView.findViewById(R.id.artist_line);
                final TextView detailArt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (headArt != null) {
                        headArt.setVisibility(View.GONE);
                    }
                    if (lineArt != null) {
                        lineArt.setVisibility(View.GONE);
                    }
                    if (detailArt != null) {
                        detailArt.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headArt != null) {
                        headArt.setVisibility(View.VISIBLE);
                    }
                    if (lineArt != null) {
                        lineArt.setVisibility(View.VISIBLE);
                    }
                    if (detailArt != null) {
                        detailArt.setText(trackInfoArtist);
                        detailArt.setVisibility(View.VISIBLE);
                    }
                }
                final View headAlb = trackInfoView.findViewById(R.id.album_heading);
                final View lineAlb = trackInfoView.findViewById(R.id.album_line);
                final TextView detailAlb = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (headAlb != null) {
                        headAlb.setVisibility(View.GONE);
                    }
                    if (lineAlb != null) {
                        lineAlb.setVisibility(View.GONE);
                    }
                    if (detailAlb != null) {
                        detailAlb.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headAlb != null) {
                        headAlb.setVisibility(View.VISIBLE);
                    }
                    if (lineAlb != null) {
                        lineAlb.setVisibility(View.VISIBLE);
                    }
                    if (detailAlb != null) {
                        detailAlb.setText(trackInfoAlbum);
                        detailAlb.setVisibility(View.VISIBLE);
                    }
                }
                final View headYear = trackInfoView.findViewById(R.id.year_heading);
                final View lineYear = trackInfoView.findViewById(R.id.year_line);
                final TextView detailYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (headYear != null) {
                        headYear.setVisibility(View.GONE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.GONE);
                    }
                    if (detailYear != null) {
                        detailYear.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headYear != null) {
                        headYear.setVisibility(View.VISIBLE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.VISIBLE);
                    }
                    if (detailYear != null) {
                        detailYear.setText(trackInfoYear);
                        detailYear.setVisibility(View.VISIBLE);
                    }
                }
                final View headerSci = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View lineSci = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textSci = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (headerSci != null) {
                        headerSci.setVisibility(View.GONE);
                    }
                    if (lineSci != null) {
                        lineSci.setVisibility(View.GONE);
                    }
                    if (textSci != null) {
                        textSci.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headerSci != null) {
                        headerSci.setVisibility(View.VISIBLE);
                    }
                    if (lineSci != null) {
                        lineSci.setVisibility(View.VISIBLE);
                    }
                    if (textSci != null) {
                        textSci.setText(trackInfoShoutcast);
                        textSci.setVisibility(View.VISIBLE);
                    }
                }
                final View headDesc = trackInfoView.findViewById(R.id.description_heading);
                final View textLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (headDesc != null) {
                        headDesc.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                    // Returning here also skips the scroll restore below, so the saved offset is
                    // reapplied only when a description is shown.
                    return;
                }
                if (headDesc != null) {
                    headDesc.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (descText == null) {
                    return;
                }
                descText.setText(trackInfoDescription);
                descText.setVisibility(View.VISIBLE);
                // The scroll is posted because the dialog content hasn't been laid out yet, and
                // scrolling now would have nothing to scroll.
                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    scroller.post(new Runnable() {
                        public void run() {
                            scroller.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Live streams get stream stats. A URI that isn't the last failing one starts a
            // StreamInfoTask, whose null result records the URI in lastBadHtml; a repeated failing
            // URI shows empty stats at once.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.trackType.isLiveStream()) {
                    if (isNewBadHtml(pending.uri)) {
                        pendingItem = pending;
                        final StreamInfoTask.StreamInfoReady streamReady = new StreamInfoTask.StreamInfoReady() {
                            public void processStreamInfo(final StreamStats stats) {
                                if (stats == null) {
                                    lastBadHtml = pending.uri;
                                }
                                showTrackInfo(pending, stats);
                            }
                        };
                        final StreamInfoTask infoTask = new StreamInfoTask(streamReady);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { pending.uri });
                    }
                    else {
                        showTrackInfo(pending, StreamStats.empty());
                    }
                }
                else {
                    pendingItem = pending;
                    // Other tracks get metadata as a string array read by position as title,
                    // album, artist and year. A missing entry falls back to the item's title for
                    // the first and to empty strings for the rest, so for example {T, Al} gives
                    // title T, album Al and no artist or year.
                    final TrackInfoTask.TrackInfoReady ready = new TrackInfoTask.TrackInfoReady() {
                        public void processTrackInfo(final String[] info) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The result is applied through the handler, so the progress
                                // dialog is swapped for the info dialog on the UI thread.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = ((info != null) && (info.length > 0)) ? info[0] : pending.title;
                                        trackInfoAlbum = ((info != null) && (info.length > 1)) ? info[1] : "";
                                        trackInfoArtist = ((info != null) && (info.length > 2)) ? info[2] : "";
                                        trackInfoYear = ((info != null) && (info.length > 3)) ? info[3] : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager with a non-empty playlist folder
                    // prefixed; for example folder audio and uri a.mp3 open audio/a.mp3.
                    if (pending.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(ready);
                        pendingTask = infoTask;
                        String uri = pending.uri;
                        String pathUri = (currentPlaylist != null) ? currentPlaylist.folder : null;
                        if ((pathUri != null) && !"".equals(pathUri)) {
                            uri = pathUri + "/" + uri;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        setTrackInfo(pending, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset tracks are read by FileMetadataTask from their uri.
                        final FileMetadataTask infoTask = new FileMetadataTask(ready);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { pending.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                        Toast.makeText(Audioplayer_1607014968_08c6e28712.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Common end of a stream-info fetch. It clears the pending state immediately, then on the UI
     * thread swaps the progress dialog for the info dialog filled by setTrackInfo.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Real stats add the current song title below the
     * item title and build a block of status, current and unique listeners, peak, maximum and
     * bitrate lines. Null or the empty() instance gives only the item title, and artist, album and
     * year are always cleared.
     */
    private void setTrackInfo(final AudioItem item, final StreamStats stats) {
        String shoutcast;
        // empty() is compared by reference, so only that exact instance counts as no stats.
        if ((stats != null) && (stats != StreamStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // For example item title Radio and song title Tune give Radio, an empty line, then
            // Tune, using the platform line separator.
            trackInfoTitle = (stats.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : item.title;
            // Status reads online when streamStatus is non-zero and offline when it is 0.
            shoutcast = new StringBuilder()
                    .append(getString((stats.streamStatus != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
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

    /**
     * Handles toolbar actions, with done set for handled items. The shuffle items leave it false
     * and so still reach the superclass, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        boolean done = false;
        if (id == R.id.goto_current_track) {
            done = true;
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh) {
            // Refresh saves the scroll position, then re-expands the playlist with progress shown.
            done = true;
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.stop) {
            done = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.share) {
            done = true;
            String description = "";
            // Share prefers the service's now-playing text when a track is prepared, skipping the
            // no_track placeholder and adding the uri of a web-link item. Otherwise the playlist's
            // current item is described, and an empty result falls back to the app title.
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                final AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.hasWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item2.uri;
                }
            }
            else if (currentPlaylist != null) {
                final int track = currentPlaylist.getCurrentIndex();
                if (track != -1) {
                    description = describeTrack(currentPlaylist.getCurrentItem());
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        AppTitles.getTitle(this, appTitleId));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                done = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                done = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                done = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the saved repeat mode, defaulting to OFF, so null comes back only when the
     * preferences are unavailable. A stored name that isn't a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null URL that differs from the last failing stream; a null URL gives false,
     * so no fetch is started for it.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String type = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Hands the row to SetRingtoneService with the playlist folder and the sound type. Checks run
     * in this order: mounted external storage, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        AudioItem audioItem = null;
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.trackType.isLiveStream()) {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER",  currentPlaylist.folder);
                            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds and shows a message dialog. The same click listener goes to both a and b; the
     * callers' listeners act only on BUTTON_POSITIVE and treat any other which value as a refusal.
     */
    private void showPermissionDialog(final String message,
                                      final android.content.DialogInterface.OnClickListener listener,
                                      final android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dbld = new AlertDialog.Builder(this);
        dbld.b(message);
        dbld.a(listener);
        dbld.b(listener);
        dbld.setOnCancelListener(cancelListener);
        dbld.create().show();
    }

    /**
     * Second permission step for setting a sound: it records the request, then checks
     * WRITE_EXTERNAL_STORAGE. If a rationale is due, a dialog explains first; otherwise the system
     * request runs with the same code. When the permission is already granted, the code maps to a
     * sound type and the pending state is cleared.
     */
    private void setAsSoundOrRequest(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A positive answer requests the permission with the stored code;
                                // anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown.
                                        ActivityCompat.requestPermissions(Audioplayer_1607014968_08c6e28712.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The request codes are the sound codes 1 to 3, so a grant runs setTrackAsSound for
     * pendingPosition with the matching type. Afterwards the pending state is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * First permission step. After the explanation, a positive answer opens the system
     * write-settings screen with request code 50, and onActivityResult continues from there; any
     * other answer or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package data URI points the settings screen at this app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.ixlerel.dev291430.app640530"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is pending, the
     * storage permission step runs; otherwise the pending request is dropped. Other request codes
     * go only to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a refused or cancelled dialog would have cleared
                // them.
                if ((permissionRequestCode != -1) && (pendingPosition != -1)) {
                    setAsSoundOrRequest(permissionRequestCode, pendingPosition);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service's playlist is the same as currentPlaylist by isSameAs, whether or not
     * the service is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (currentPlaylist != null) {
                Playlist playlist = audioService.getPlaylist();
                if (currentPlaylist.isSameAs(playlist)) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Write-settings access needs an explicit grant from Android M on; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks PlaylistManager to expand the track arrays. The playlist skeleton with id, load mode
     * and current modes travels through the static shared slot, while the four array resource ids
     * and the file name go in the intent. The manager saves after expanding, and progress stays on
     * until an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1607014968_08c6e28712_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        // The manager reads this static slot, so it must be filled before startService.
        Audioplayer_1607014968_08c6e28712_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607014968_08c6e28712_track_files);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607014968_08c6e28712_track_titles);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607014968_08c6e28712_track_descriptions);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607014968_08c6e28712_track_types);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks PlaylistManager to load the saved playlist no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the result, and PLAYLIST_NOT_LOADED falls through to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1607014968_08c6e28712_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts progress on the refresh item through MenuItemCompat.b, or records the request when
     * the menu isn't built yet.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the progress through MenuItemCompat.a and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks the row current. If the adapter has an item there and the service exists, it also
     * hands the playlist to the service and sends PLAY with the index; otherwise only the index
     * changes.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null) != null
                && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next refreshPlaybackUi overwrite the title with the new
            // now-playing text.
            titleView = null;
            // When the service isn't bound, the play intent is also used to bind, and the UI
            // refresh then comes from onServiceConnected.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Pause shows only while playing this playlist and play shows in every other case, so the two
     * buttons are never visible together.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * Redraws the seek bar, times and title from the service. While this playlist is loaded the
     * bar is enabled, the times come from the prepared player and user drags seek; otherwise
     * everything resets to the idle state with the no_track title.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);

                int seekMax = 0;
                String title;
                if (audioService.isPrepared()) {
                    seekMax = audioService.getDuration();
                    progressBar.setMax(seekMax);
                    // The title is replaced only when no title view was cached, nothing was shown
                    // yet, or the placeholder is shown, so an error or other text set by the
                    // receiver stays.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String initialTime;
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 is shown as progress 0 and 0:00; a duration of -1 likewise
                    // gives a total of 0:00.
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        initialTime = TimeFormatter.format(currentTime);
                    } else {
                        progressBar.setProgress(0);
                        initialTime = "0:00";
                    }
                    setCurrentTime(initialTime);
                    String totalTime = "0:00";
                    seekMax = audioService.getDuration();
                    if (seekMax != -1) {
                        totalTime = TimeFormatter.format(seekMax);
                    }
                    setTotalTime(totalTime);
                    // While playing, progressUpdater is scheduled on the bar to tick after one
                    // second.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seek, final int progress,
                                                  final boolean fromUser) {
                        // Only user drags seek, and only when this playlist is in the service; the
                        // time label follows the thumb whenever a service exists.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    public void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                // Rows are redrawn to reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences positionPrefs = getPreferences(MODE_PRIVATE);
            if (positionPrefs != null) {
                SharedPreferences.Editor editor = positionPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        String state = currentPlaylist.playbackState.name();
                        editor.putString("playerState", state);
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts currentPlaylist in the shared slot before starting the SAVE request, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1607014968_08c6e28712_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audioplayer_1607014968_08c6e28712_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences positionPrefs = getPreferences(MODE_PRIVATE);
        if (positionPrefs != null) {
            int index = positionPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Installs currentPlaylist in the adapter, creating the adapter on first use, restores the
     * scroll position and tries auto-play. Auto-play needs both a playlist and a service; without
     * them both flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1607014968_08c6e28712);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null)) {
            // An explicit AutoPlayTrack index wins over autoPlayPending.
            if (autoPlayTrack >= 0) {
                Playlist playlist = audioService.getPlaylist();
                boolean isSame = currentPlaylist.isSameAs(playlist);
                // For example, a service paused on this same playlist keeps its position instead
                // of jumping to the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was left alone.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist playlist = audioService.getPlaylist();
                boolean isSame = currentPlaylist.isSameAs(playlist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles a newly delivered playlist with what the service is playing, then hands it to the
     * service. If the service's playlist neither matches currentPlaylist nor is the same playlist
     * as the new one, nothing is handed over and the service keeps its own.
     */
    private void setPlaylistFromReceiver(final Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The playing row is the service's current index, unless that index is -1 or
                    // points at a different item from the one playing. In that case the playing
                    // item is looked up in the new playlist, first by item and then by uri, and an
                    // invalid result leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOf(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection to AudioService. On connect it redraws the controls, starts the blink when
     * paused, shares one playlist object with the service, runs pending auto-play and repaints the
     * mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
            // The binder carries the service reference; audioBound is set before the redraw so the
            // checks that follow see the bind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if (currentPlaylist != null) {
                    if (audioService != null) {
                        Playlist playlist = audioService.getPlaylist();
                        if ((playlist != null) && (playlist.size() != 0)) {
                            // When the service already holds this playlist, its instance replaces
                            // currentPlaylist so the list and the service work on one object.
                            if (currentPlaylist.isSameAs(playlist)) {
                                currentPlaylist = playlist;
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (playlistAdapter != null) {
                                    playlistAdapter.setPlaylist(playlist);
                                }
                            }
                        } else {
                            // A service with no playlist, or an empty one, gets currentPlaylist
                            // instead.
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }
                    }
                    // As in refreshList, auto-play starts only when the service is stopped, or
                    // paused on a different playlist. It clears both auto-play flags so
                    // refreshList won't try again.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are repainted even without a playlist, using the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. audioService stays set, and onStop still unbinds
            // while bindRequested is set.
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect the index and cache file names are set on the
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFilename("audio_cache.dat");
            cacheService.setCacheFilename(CACHE_FILENAME);
        }

        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheLink = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            }
            else if ("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Continues PlaylistManager requests. A loaded or expanded list replaces currentPlaylist, a
     * list that could not be loaded triggers expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist is handed over only when the service is bound and holds no playlist
                // or this one; otherwise the service keeps playing its own list.
                boolean tryAutoplay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    tryAutoplay = false;
                }
                // Modes are read before currentPlaylist changes, because getRepeatMode and
                // getShuffleMode may fall back to it, and are then put on the loaded list so the
                // user's choices win.
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist playlist = Audioplayer_1607014968_08c6e28712_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves everything unchanged.
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = saveRepeat;
                    currentPlaylist.shuffleMode = saveShuffle;
                    setPlaylistFromReceiver(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (tryAutoplay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expansion from the arrays starts with
                // progress shown.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the load path, but the manager has already saved the result
                // because of SAVE_AFTER_EXPANDING, and the refresh progress ends here.
                boolean tryAutoplay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    tryAutoplay = false;
                }
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist playlist = Audioplayer_1607014968_08c6e28712_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = saveRepeat;
                    currentPlaylist.shuffleMode = saveShuffle;
                    setPlaylistFromReceiver(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (tryAutoplay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014968_08c6e28712.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Status names must be PlaylistStatus constants; only ERROR_EXPANDING changes
                // anything, by stopping the progress.
                String status =
                        intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while this playlist is the one
     * loaded in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED"
                    .equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                // A missing state name, or one that isn't a PlaybackState constant, makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause and 0:00 at once, Stopped resets the time and clears a
                    // real title, Paused starts blinking the time, and Playing redraws everything.
                    // Rows are redrawn after every state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position is applied only when the seek bar is known.
                if (progressBar != null) {
                    int seekTime = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekTime);
                    String time = TimeFormatter.format(seekTime);
                    setCurrentTime(time);
                }
            }
            else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text that arrives while stopped,
                // with a real title already shown, blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR"
                    .equals(action)) {
                String messageText =
                        intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    // Error text replaces the title and stays until a later now-playing text or
                    // another setTrackTitle call replaces it.
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * use the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Routes control-bar taps. Play hands currentPlaylist to the service and plays its current
     * index. Previous and next go to the service only while this playlist is loaded; otherwise
     * they move the selection locally.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int i = v.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = (currentPlaylist != null)
                            ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (i == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null) {
                    // Moves the selection without playing, and the list is redrawn to show it.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.RepeatMode nextMode = mode;
                switch (mode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to currentPlaylist and to the service's playlist, repaints the
     * indicator, saves the mode as PLAYLIST_MODE and shows the prompt if there is one. Choosing
     * SHUFFLE reshuffles currentPlaylist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            boolean isSamePlaylist = false;
            if (currentPlaylist != null) {
                isSamePlaylist = playlist.hasSameOrder(currentPlaylist);
            }
            // The service's playlist is shuffled only when hasSameOrder reports that its order
            // differs from currentPlaylist's.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && !isSamePlaylist) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, repaints the indicator, saves the
     * mode as REPEAT_MODE and shows the prompt if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle button with accentColor and SHUFFLE with primaryColor, keeping
     * whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        Drawable drawable = null;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int compatColor = primaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    compatColor = accentColor;
                    break;
                case SHUFFLE:
                    compatColor = primaryColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(compatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        Drawable drawable = null;
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int compatColor = primaryColor;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    compatColor = accentColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    compatColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    compatColor = primaryColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            repeatImage.setColorFilter(compatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String status) {
        if ((status != null) && (status.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    /**
     * Ticks once a second while playing, copying the service position into the bar and the time
     * label. It stops rescheduling once playback stops, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            String time = "0:00";
            int currentTime;
            if (audioService != null) {
                if (progressBar != null) {
                    currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        time = TimeFormatter.format(currentTime);
                        setCurrentTime(time);
                    } else {
                        progressBar.setProgress(currentTime);
                        time = "0:00";
                        setCurrentTime(time);
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works out the control colours and paints the bar: play, pause, previous, next and the text
     * labels use primaryColor, while shuffle and repeat use accentColor. A button colour of -1
     * takes the toolbar theme's primary text colour, or leaves primaryColor unchanged if the theme
     * can't be resolved. accentColor is the theme's secondary text colour derived from it.
     */
    private void applyThemeColors(int btnColor) {
        if (btnColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                btnColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
                primaryColor = btnColor;
            }
        } else {
            primaryColor = btnColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme), primaryColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Despite the name, this stops the blinker and forces the time label visible. It is called
     * whenever playback leaves the paused state or goes idle.
     */
    private void startTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background reconciliation of cache records against files on disk and the playback state. A
     * true result redraws the list unless the task was cancelled, and owner supplies the playlist
     * and the services.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1607014968_08c6e28712 owner;

        @Override
        protected void onPostExecute(final Object result) {
            // The Boolean from doInBackground decides whether the list is redrawn.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean refresh = false;
            // Nothing is checked without both a playlist and a cache service.
            if ((owner.currentPlaylist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                if (owner.audioService != null) {
                    Playlist playlist = owner.audioService.getPlaylist();
                    boolean playingMatch = owner.currentPlaylist.isSameAs(playlist);
                    // A playing track counts only when the service is on this playlist; otherwise
                    // AudioItem.empty() is compared instead.
                    AudioItem playingTrack = playingMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = owner.currentPlaylist.size();
                    // The loop re-checks cancellation on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < sz) && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            boolean matched = false;
                            String uri = item.uri;
                            if (item.isSameTrack(playingTrack)) {
                                matched = true;
                            }
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // caching is disabled, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = (cacheEnabled && (owner.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ?
                                            (new File(owner.cacheService.getCachePath(cacheItem.filename))).exists() : false;
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cacheEnabled && (owner.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ?
                                            (new File(owner.cacheService.getCachePath(cacheItem.filename))).exists() : false;
                                    if (exists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-caching on, queued remote non-live tracks are queued
                                // for download again. A PLAYING or STREAMING record that isn't
                                // this playlist's current track is set to STOPPED.
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!matched || !playingMatch) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service's state.
                            if (playingMatch && matched) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int sz = owner.currentPlaylist.size();
                    for (int i = 0; (i < sz) && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = (cacheEnabled && (owner.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ?
                                            (new File(owner.cacheService.getCachePath(cacheItem.filename))).exists() : false;
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cacheEnabled && (owner.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ?
                                            (new File(owner.cacheService.getCachePath(cacheItem.filename))).exists() : false;
                                    if (exists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return refresh;
        }
    }
}
