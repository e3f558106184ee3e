/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. onCreate builds the views and gets a
 * playlist in one of two ways: it builds one at once from resource arrays, or, when the playlist
 * can be expanded, it asks the playlist manager service to load or expand one and waits for the
 * manager's local broadcasts. onStart binds the audio service and registers three local receivers.
 * The service connection then merges the service's playlist with the shown one and may start
 * autoplay, and onStop saves, unbinds and unregisters in the reverse direction. Shuffle and repeat
 * modes persist in shared preferences. The context menu sets ringtones after permission steps,
 * shares, caches and fetches track info for a dialog.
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

public class Audioplayer_1607014897_ffbd3b0b64 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups; the first three also serve as permission request codes
    private static final int MENU_RINGTONE = 1;
    /**
     * Context-menu group ids. The item id of each context-menu entry carries the list position,
     * and onContextItemSelected switches on the group. The first three values also go out as
     * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * onCreateContextMenu adds this group for every non-null item; selecting it stores the item
     * and opens the progress dialog that starts the fetch.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * The groups from here on are handled in onContextItemSelected but are not added by
     * onCreateContextMenu in this class, so entries with these groups come from elsewhere.
     */
    private static final int MENU_STREAM_AND_CACHE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DELETE_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_AUTO_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_CACHED = 19;

    /**
     * Dialog ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog.
     * They are a separate id space from the menu groups, so the value 2 shared with
     * MENU_NOTIFICATION does not conflict.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance of this activity, because the field is static;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means the title index has not been chosen yet. onCreate fills in the default, and the
     * share actions use it to build the fallback "listening to" text.
     */
    int appTitleIndex = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onCreate must have run first, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607014897_ffbd3b0b64_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Last text written to the track title through setTrackTitle. It is saved across recreation
     * and compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the old reference while serviceConnected is false.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheServiceConnection; while it is null the cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheConnection cacheConnection;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. It is replaced by the service's instance when both describe
     * the same playlist, and by the manager's playlist when a load or expansion finishes.
     */
    private Playlist currentPlaylist;

    /**
     * Sound type and row position of a ringtone request that is waiting on a permission or a
     * settings screen. -1 means nothing is pending, and every outcome path resets both fields to
     * -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Read fresh from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * old one instead of stacking another toast.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily by the setters. onStop nulls seekBar and trackTitleView so they are
     * looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Tint colors for the controls. Both start as white with alpha 0xdf until applyToolbarColor
     * replaces them; the shuffle and repeat indicators use primaryColor for on and secondaryColor
     * for off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;



    /**
     * Cancelled and cleared in onStop so it does not keep changing cache state while the activity
     * is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceConnected becomes true in onServiceConnected. bindPending marks that bindService has
     * been called and stays set until onStop. Together they stop onStart from binding twice and
     * tell onStop whether to unbind.
     */
    private boolean serviceConnected = false;
    private boolean bindPending = false;

    /**
     * Switches for the optional context-menu and options-menu entries. All are true here; the
     * context-menu code checks them both when adding and when handling an entry.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareContextItem = true;
    private boolean showShareOption = true;

    /**
     * autoPlayOnStart is true only on a fresh launch that did not come from the notification.
     * autoPlayTrack holds the AutoPlayTrack intent extra, with -1 meaning none. Whichever of
     * refreshList or onServiceConnected runs first with a bound service consumes them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * playlistExpandable chooses between building the playlist from resources and going through
     * the playlist manager. refreshNeeded keeps the refresh action in the options menu.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;

    /**
     * If startRefreshing runs before the options menu exists, startProgressWhenReady remembers the
     * request, and onCreateOptionsMenu starts it once refreshItem is found.
     */
    MenuItem refreshItem;
    boolean startProgressWhenReady;

    /**
     * Track-info dialog state. The text fields are kept outside the dialog so onPrepareDialog can
     * refill them, and onSaveInstanceState writes them all out so the dialog survives recreation.
     */
    boolean showingTrackInfo = false;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    boolean retainingInstance;
    /**
     * A stream URI for which shouldFetchInfo returns false. It is saved and restored with the
     * instance state.
     */
    volatile String lastBad7Html;

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class inflates for this activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the layout supplied by setContentView is in place
        // before any findViewById below.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app process; onStart and onStop register and
        // unregister the receivers against this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607014897_ffbd3b0b64_activity_title);

        // Inflates the music controls into the stub. -1 is View.NO_ID, so the inflated root keeps
        // the id that the music_controls layout gives it rather than receiving a new one.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();

            // If nothing was inflated, hide the stub so no empty space is reserved for the
            // controls.
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The null checks let an earlier lookup be reused; each button gets this activity as its
        // click listener, and onClick switches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The recycler view is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolve the default title index once per instance.
        if (appTitleIndex == -1)
            appTitleIndex = AppTitles.getDefaultIndex(this);
        // True while track info is shown or still being fetched
        boolean trackInfoPending = false;

        // Restoring after recreation. Both an open info dialog and a fetch still in flight make
        // the track info pending, which later shortens the allowed age of the saved playlist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored non-null item means a fetch was running when the state was saved.
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put the saved title straight back on the view so it does not flash the default while
            // the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means there is no track to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so autoPlayOnStart is false
        // and recreating the activity does not restart playback; a launch from the notification
        // also stays false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, this activity does not start another
        // request and waits for the manager's broadcasts instead.
        final boolean busy = Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.isBusy(this);
        if (!busy) {
            // Expandable playlists come from the playlist manager. The refresh action is enabled,
            // and the saved JSON is loaded with a maximum age.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014897_ffbd3b0b64_track_types, R.array.Audioplayer_1607014897_ffbd3b0b64_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the saved file may be up to one day old.
                // While track info is pending, a maximum age of 0 is passed instead.
                final long maxAgeOfSavedPlaylist = !showingTrackInfo && !trackInfoPending ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylistFromFile(maxAgeOfSavedPlaylist);
            } else {
                // A fixed playlist is built at once from the parallel resource arrays of files,
                // titles, descriptions and types, using the current shuffle and repeat modes and
                // this class name as the owner, and then shown.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1607014897_ffbd3b0b64/playlist_8";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1607014897_ffbd3b0b64_track_files, R.array.Audioplayer_1607014897_ffbd3b0b64_track_titles, R.array.Audioplayer_1607014897_ffbd3b0b64_track_descriptions, R.array.Audioplayer_1607014897_ffbd3b0b64_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start decides expandability here; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values already apply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014897_ffbd3b0b64_track_types, R.array.Audioplayer_1607014897_ffbd3b0b64_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Show the refresh progress while the manager is expanding. If the menu does not exist
            // yet, startRefreshing only sets startProgressWhenReady.
            if (Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, so the rotation is only recorded when a display
        // exists.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // An opaque white swatch (0xFFFFFFFF) does not replace the controls background; any other
        // swatch becomes toolbarColor and is applied to the controls bar if it is found.
        if (primaryColor != 0xFFFFFFFF) {
            toolbarColor = primaryColor;

            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
        }

        // The swatch's secondary color becomes the primary tint. If that color is 0xFFFFFFFF, its
        // int value is -1, so applyToolbarColor takes the theme path instead.
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class saves its state first, and the fields below are added to the same bundle
        // under the keys that onCreate reads.
        super.onSaveInstanceState(outState);

        // Only written while a fetch is in flight; on restore, a missing key yields null and
        // therefore no pending fetch.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing beyond the base restore; onCreate already reads every saved key.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing the item keeps a late callback from opening a dialog
        // for a destroyed activity; audioService is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Plain back handling from the base class.
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the radio entry that matches the current shuffle mode. Any mode other than
        // SEQUENTIAL ticks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // The repeat group defaults to "off", and ONE_TRACK and ALL_TRACKS replace that default
        // with their own entries.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, then keeps or removes the share and refresh actions according
        // to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share action always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists. Its reference is stored so
        // startRefreshing and stopRefreshing can reach it, and a start that was requested before
        // the menu existed is carried out now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for entries not handled here, and also for the shuffle entries, so
        // the base class still sees them.
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // through restoreListPosition once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the entry is passed on
                // to the base class.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Stop is sent as an intent carrying the service's own stop action, so it reaches the
            // service through startService rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // The share text comes from the service's now-playing text while a track is loaded;
            // that text is skipped when it equals no_track, and the URI of an online item is
            // appended after a space.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isOnline()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item1.uri;
                    }
                } else {
                    // Without a loaded track, the text is built from the playlist's selected item,
                    // provided an index is selected (not -1).
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem item1 = currentPlaylist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(item1);
                    }
                }

                // Fallback text: "listening to" followed by the app title.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                result = true;
                break;
        }

        if (result)
            return result;

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onStart() {
        super.onStart();

        // Refresh the player type each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor waiting. The START intent carries PLAYER_TYPE 0, and
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // completes the setup.
        if (!serviceConnected && !bindPending) {
            bindPending = true;
            Intent service = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, Audioplayer_1607014897_ffbd3b0b64.this, AudioService.class);
            service.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track and error broadcasts from the audio
        // service; AudioServiceReceiver ignores them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Receives the result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Receives the outcomes of the playlist manager's load, save and expand requests;
        // PlaylistManagerReceiver maps them back onto currentPlaylist.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls in line with the current audioService value. Until the service is
        // connected the idle state is shown (no track, 0:00, disabled seek bar).
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. If the manager reports EXPANDED the
        // expansion runs again; if it reports SAVED the saved file is reloaded with the one-day
        // maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeOfSavedPlaylist = 24L * 60L * 60L * 1000L;
                loadPlaylistFromFile(maxAgeOfSavedPlaylist);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist only if the manager reports it has not been saved yet, so no save
        // request is sent when one is already recorded.
        if (playlistExpandable && !Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.hasSaved(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, because bindService already
        // registered audioConnection; resetting both flags lets the next onStart bind again.
        if (serviceConnected || bindPending) {
            Audioplayer_1607014897_ffbd3b0b64.this.unbindService(audioConnection);
            serviceConnected = false;
            bindPending = false;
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

        // With seekBar null, a pending progressUpdater run finds nothing to update and does not
        // post itself again, which ends the one-second polling.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh progress and clears startProgressWhenReady.
        stopRefreshing();
    }

    @Override
    public void onResume() {
        // No extra work on resume; onStart already rebinds and refreshes the controls.
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and playlist state each time the activity is paused.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            // get() can return null, which is why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;

            // Refreshes the controls first; if the service is paused on this playlist, the elapsed
            // time starts blinking.
            Audioplayer_1607014897_ffbd3b0b64.this.updatePlaybackUi();
            if (audioService != null && Audioplayer_1607014897_ffbd3b0b64.this.isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Merges playlists. If the service holds a non-empty playlist that isSameAs this one,
            // its instance is adopted so the selected index and state match the service, and the
            // adapter is pointed at it. A different non-empty playlist is left alone. An empty or
            // missing one is replaced with ours.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // idle is true when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist → idle is false, so autoplay does not
                // overwrite the user's paused position.
                boolean sameAsCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist);
                // The requested track is consumed even when the service is busy, so it is tried at
                // most once; the start-of-playlist autoplay follows the same rule for track 0.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // Redraw the shuffle and repeat indicators now that the service's modes can be
            // consulted.
            Audioplayer_1607014897_ffbd3b0b64.this.applyModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection for the cache service. On connect it stores the service and names the
            // internal and per-playlist cache files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setInternalCacheFilename("audio_cache.dat");
            audioCacheService.setCacheFilename("Audioplayer_1607014897_ffbd3b0b64_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the bound flag and cacheConnection are cleared; audioCacheService
            // keeps its last value.
            cacheConnection = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; the BlinkController
     * decides when to run it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink run hides the time and the next one shows it again.
     */
    private boolean timeVisible = false;

    /**
     * Starts the elapsed-time blinking, used while playback is paused.
     */
    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops blinking and leaves the time visible. Nothing happens if timeCurrentView has not been
     * looked up yet.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the thread that builds the activity, so background callbacks can post dialog and
     * field updates back to the UI thread through it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, moving the seek bar and elapsed time. A
     * position of -1 shows 0:00, and the loop ends once playback stops or seekBar has been
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "listening to" text for an item. A non-empty title gets details in parentheses in the
     * order artist, album, year, skipping empty parts: artist "A", year "1999", no album → "Song
     * (A, 1999)". Online items get " " plus the URI, an item without a title uses its URI alone,
     * and a null item gives empty text inside the same string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isOnline() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission gate for setting a sound. The request is stored first so that later
     * permission callbacks can finish it. A result other than 0 (PERMISSION_GRANTED) asks for the
     * permission, showing the rationale first if the platform says to, and uses the sound type as
     * the request code.
     */
    private void chooseSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button leads to the permission request; with
                                // pendingType as the request code, onRequestPermissionsResult
                                // later finds the same sound type. Any other button clears the
                                // pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audioplayer_1607014897_ffbd3b0b64.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                    return;
                                }
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // The pending fields stay set here because onRequestPermissionsResult uses
            // pendingPosition to finish the job.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With the permission held, the menu group is mapped to its RingtoneManager type and the
        // pending request is cleared.
        switch (type) {
            case MENU_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks for consent and then opens the system screen that lets this package write system
     * settings. The pending type and position stay set until onActivityResult returns with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Callers rely on the click listener receiving BUTTON_POSITIVE for consent and on the cancel
     * listener for dismissal; both paths decide what happens to the pending request.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index and item,
     * not a live stream, and for ringtones a cellular phone. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the audio folder and the type, and reports
     * back with local broadcasts.
     */
    private void setSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position))
                    item = currentPlaylist.getItem(position);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a pending request is resumed through chooseSound, which may
        // still ask for storage permission. If writing settings is still not allowed, the request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    chooseSound(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant result of 0 means PERMISSION_GRANTED. An empty result array, which an
        // interrupted request produces, sets nothing. The pending request is cleared after every
        // code, including those passed to the base class.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607014897_ffbd3b0b64_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent. The template playlist (path, modes, owner
        // class) is handed to the manager through a static setter before the service starts, and
        // the four resource array ids and the file name travel as extras.
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1607014897_ffbd3b0b64/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607014897_ffbd3b0b64_track_files);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607014897_ffbd3b0b64_track_titles);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607014897_ffbd3b0b64_track_descriptions);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607014897_ffbd3b0b64_track_types);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607014897_ffbd3b0b64_playlist.json");
        // Asks the manager to save after expanding. The refresh progress runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The playlist is set on the manager before startService because the save intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607014897_ffbd3b0b64_playlist.json");
        Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Sequential mode restores the plain icon with the dim secondary tint. Shuffle keeps the
     * current icon and switches to the primary tint, so the tint alone shows the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown playlist and, if different, to the service's. The service
     * playlist is shuffled only if its order does not already match, so when both fields point at
     * one instance it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrderAs(currentPlaylist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // Stores the enum name under PLAYLIST_MODE, where savedShuffleMode reads it back. commit
        // writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Off shows the plain icon in the secondary tint. Repeat-one swaps to its own icon, and
     * repeat-all keeps the plain icon; both end with the primary tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the shown playlist and the indicator, then stores the name under
     * REPEAT_MODE for savedRepeatMode. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Redraws both indicators from the saved or current modes.
     */
    private void applyModes() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound and the file it maps the path to exists. The check
     * touches the disk, so CacheSyncTask calls it off the UI thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    // Makes the service use the given playlist, keeping the position of the track it is playing
    private void syncServicePlaylist(Playlist playlist) {
        // Both callers pass currentPlaylist. If the service holds a different instance that is not
        // isSameAs the given playlist, the method returns and the service keeps its own.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdenticalTo((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;
                    // Find the service's current track in the new playlist. The service playlist's
                    // index is trusted only if it points at the item the service reports;
                    // otherwise the lookup is by item and then by URI, and it stays -1 if nothing
                    // matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1)
                                index = playlist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Copy the service's playback state so the list rows show it, then hand the
                // playlist over with a fresh retry count.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows non-empty messages only, reusing one Toast instance.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means the primary color comes from the toolbar theme's primary text color. If the theme
     * attribute resolves to 0, primaryColor keeps its current value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color defaults to the primary and is derived from the theme's secondary
        // text color when the theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        // Playback buttons, title and times get the primary tint; the shuffle and repeat
        // indicators get the secondary tint, and applyModes later retints the active ones.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * The time and title setters look up their view on first use and ignore a missing view.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view check, so it is still saved and restored even when
        // the controls were not inflated.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Puts the seek bar and elapsed time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private static String analyticsEventName() {
        // Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The index is set before the adapter check, so the row is selected even when playback cannot
     * start. Playback needs an item at that position and a service reference; the service gets the
     * playlist and a PLAY intent with TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view lets updatePlaybackUi replace the title with the new
            // now-playing text.
            trackTitleView = null;
            // If the reference is stale because the connection dropped, bind again with the same
            // intent and return; onServiceConnected refreshes the controls.
            if (!serviceConnected) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file shared by the shuffle and repeat settings; mode 0 is MODE_PRIVATE.
        return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", 0);
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. Because
     * savedRepeatMode falls back to OFF when the key is missing, the later steps are reached only
     * if getAudioPreferences returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The same precedence as currentRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the position saved under listIndex in this activity's own preferences, defaulting
     * to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * -1 (no row fully visible, for example an empty list) is stored as 0. The playlist's state
     * name and current index are stored alongside the position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing. Most control actions check this before talking to the
     * service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs Settings.System.canWrite; older versions are
        // always treated as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        // "phone" is the telephony service. Phone type 0 is PHONE_TYPE_NONE, and a missing manager
        // is treated as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists it is handed to the helper at once and the flag is cleared;
     * otherwise the flag is set so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshing() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Always clears the deferred flag, whether or not the item exists.
     */
    private void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.g.a(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, the controls
     * are filled from it; otherwise the idle state is shown.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar's maximum is the track duration. The title is replaced only
                    // when none is shown or it is still no_track, so a custom title from a
                    // broadcast is kept.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; while playing, one-second polling starts.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this playlist is still the
                // service's; the elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled seek bar, zero times, no_track title, no blinking, and the rows
            // are redrawn to drop any playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter on first use, with this activity as the item-click and context-menu
     * listener; after that it only swaps the playlist. The saved scroll position is then restored.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1607014897_ffbd3b0b64);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        // Autoplay here uses the same idle rule as onServiceConnected and needs the service to be
        // bound. If it is not bound yet, the requests wait for the connection. autoPlayOnStart is
        // cleared only when one of the two branches ran.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameAsCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist))
                    playTrackAt(0);
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks on the control buttons by view id.
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.indicator_shuffle:
                // Toggles shuffle and shows a toast confirming the new state.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.play:
                // Play gives the service this playlist and starts at its selected index, or at 0
                // without a playlist, with PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    int start = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", start);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the selection in the shown playlist moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry takes the row position as its item id and the action as its group id. Track
        // info is offered only for a non-null item, and the ringtone entry also needs a cellular
        // phone.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneMenu && hasCellularPhone())
                    menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (this.notificationMenu)
                    menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                if (this.alarmMenu)
                    menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                if (this.shareContextItem)
                    menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position was stored as the item id; -1 marks items that belong to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            case MENU_PLAY_NOW:
            case MENU_AUTO_PLAY:
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Each sound entry first makes sure system settings can be written, and then
            // chooseSound handles the storage permission.
            case MENU_RINGTONE:
                if (this.ringtoneMenu) {
                    if (canWriteSettings())
                        chooseSound(MENU_RINGTONE, position);
                    else
                        requestWriteSettings(MENU_RINGTONE, position);
                }
                break;
            case MENU_NOTIFICATION:
                if (this.notificationMenu) {
                    if (canWriteSettings())
                        chooseSound(MENU_NOTIFICATION, position);
                    else
                        requestWriteSettings(MENU_NOTIFICATION, position);
                }
                break;
            case MENU_ALARM:
                if (this.alarmMenu) {
                    if (canWriteSettings())
                        chooseSound(MENU_ALARM, position);
                    else
                        requestWriteSettings(MENU_ALARM, position);
                }
                break;
            case MENU_SHARE:
                // Shares the chosen row's text instead of the now-playing text, with the same
                // app-title fallback as the toolbar share action.
                if (this.shareContextItem) {
                    String nowPlaying = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));

                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case MENU_DOWNLOAD:
                // Only downloadable, non-live items are queued. With the cache service bound the
                // call is direct; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                // service.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, Audioplayer_1607014897_ffbd3b0b64.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_DELETE_CACHED:
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE intent when it is not.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_STREAM_AND_CACHE:
                // Download-then-play. A PLAY intent for this row is wrapped in a PendingIntent
                // that the cache service fires later; it also carries the playlist id, the manager
                // prefix, the title and a PendingIntent that reloads the saved playlist.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent = null;
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in extras would otherwise match
                        // each other.
                        final int requestCode = RequestCodes.next();

                        String title = audioItem.title;

                        Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, Audioplayer_1607014897_ffbd3b0b64.this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);

                        Intent playlistLoadIntent = Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.createLoadIntent(this, "Audioplayer_1607014897_ffbd3b0b64_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
            case MENU_REWIND:
                // Rewinding the track that the service is playing seeks it to 0 and also resets
                // the stored cache position. Any other row only has its stored position reset,
                // which needs the cache service. The rows are redrawn when anything changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean refreshNeeded = false;
                    boolean stop = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position);

                    if (stop) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(currentPlaylist.getTrackUri(position), 0);
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(currentPlaylist.getTrackUri(position), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_PAUSE:
                // Pause and stop act only when the row is the current track of the service's
                // playlist; otherwise the selection is consumed and nothing happens.
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1607014897_ffbd3b0b64.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_TRACK_INFO:
                // Remembers the item and shows the progress dialog; onPrepareDialog starts the
                // matching fetch.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // The info view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. Closing by button or by cancel clears
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress while track info is fetched. Cancelling stops the task
                // and removes the dialog, so the next showDialog builds it again and runs
                // onPrepareDialog once more.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = (Dialog)pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the info text is refilled and the fetch
        // started each time the dialogs appear.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // For each optional field, the heading, the line and the text are shown
                    // together when the value is non-empty and hidden together when it is not.
                    View edgeElement = trackInfoView.findViewById(R.id.artist_heading);
                    View centerElement = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.VISIBLE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.GONE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    edgeElement = trackInfoView.findViewById(R.id.album_heading);
                    centerElement = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.VISIBLE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.GONE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    edgeElement = trackInfoView.findViewById(R.id.year_heading);
                    centerElement = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.VISIBLE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.GONE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    edgeElement = trackInfoView.findViewById(R.id.shoutcast_heading);
                    centerElement = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.VISIBLE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.GONE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    edgeElement = trackInfoView.findViewById(R.id.description_heading);
                    centerElement = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.VISIBLE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog is laid
                            // out; it happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (edgeElement != null)
                            edgeElement.setVisibility(View.GONE);
                        if (centerElement != null)
                            centerElement.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream either gets its stats from a StreamInfoTask, or, when
                // shouldFetchInfo returns false, opens at once with StreamStats.empty().
                final AudioItem gettingTrackInfoItem = gettingTrackInfo;
                if (gettingTrackInfoItem != null) {
                    if (gettingTrackInfoItem.type.isLiveStream()) {
                        if (!shouldFetchInfo(gettingTrackInfoItem.uri)) {
                            showTrackInfo(gettingTrackInfoItem, StreamStats.empty());
                        } else {
                            gettingTrackInfo = gettingTrackInfoItem;
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamStats(final StreamStats stats) {
                                    showTrackInfo(gettingTrackInfoItem, stats);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{gettingTrackInfoItem.uri});
                        }
                    } else {
                        gettingTrackInfo = gettingTrackInfoItem;
                        // Other items use a callback that may run off the UI thread. It clears the
                        // task fields at once and posts the dialog swap, falling back to the item
                        // title and using the item description, with an empty stream-statistics
                        // row.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                                gettingTrackInfo = null;
                                trackInfoTask = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : gettingTrackInfoItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = gettingTrackInfoItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };

                        // Assets open from the playlist folder when one is set: folder "music" and
                        // URI "a.mp3" → "music/a.mp3". A failed open clears the fetch, then the
                        // dialog is removed and an error toast shown through the handler.
                        if (gettingTrackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = gettingTrackInfoItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null)
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Audioplayer_1607014897_ffbd3b0b64.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                            });
                            }
                        } else {
                            // Items that are not assets have their metadata read from the URI by
                            // FileMetadataTask.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{gettingTrackInfoItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, for example a restored dialog whose fetch was
                    // cancelled, the progress dialog is removed. The removal is posted so it runs
                    // after showDialog has finished.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
            default:
                break;
        }
    }

    private boolean shouldFetchInfo(final String uri) {
        // False for a null URI or for the URI stored in lastBad7Html; true otherwise.
        boolean result = uri != null && (lastBad7Html == null || !uri.equals(lastBad7Html));
        return result;
    }

    /**
     * The task fields are cleared on the calling thread. Removing the progress dialog, filling the
     * fields and showing the info dialog are posted to the UI thread, with the scroll offset reset
     * to the top.
     */
    private void showTrackInfo(final AudioItem gettingTrackInfoItem, final StreamStats streamStats) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(gettingTrackInfoItem, streamStats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchInfo(gettingTrackInfoItem.uri);
                }
            });
    }

    private void fillTrackInfo(final AudioItem gettingTrackInfoItem, final StreamStats streamStats) {
        String title;
        String artist;
        String album;
        String year;
        String shoutcast;
        String description;

        // Only stats other than the StreamStats.empty() instance (compared by reference) add
        // details. The title becomes the item title, two line separators and the song title, for
        // example "Radio" + sep + sep + "Tune"; the stream row lists status, listeners, peak,
        // maximum and bitrate.
        if (streamStats != null && streamStats != StreamStats.empty()) {
            final String sep = System.getProperty("line.separator");
            title = streamStats.getSongTitle().length() > 0 ? gettingTrackInfoItem.title + sep + sep + streamStats.getSongTitle() : gettingTrackInfoItem.title;
            artist = "";
            album = "";
            year = "";
            // A streamStatus other than 0 reads as online, and 0 reads as offline.
            shoutcast = getString(streamStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)) + sep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStats.peakListeners)) + sep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamStats.maxListeners)) + sep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamStats.bitrate));
            description = gettingTrackInfoItem.description;
        } else {
            title = gettingTrackInfoItem.title;
            artist = "";
            album = "";
            year = "";
            shoutcast = "";
            description = gettingTrackInfoItem.description;
        }

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the manager's broadcast action.
            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before currentPlaylist is replaced. It is true when the
                // service is bound and holds no playlist or one that isSameAs the old shown
                // playlist, so a service playing another playlist is not switched over.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
                    updateService = false;
                // The loaded playlist takes the user's current shuffle and repeat modes, is merged
                // with the service's position, shown, and then saved again through the manager.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed, and blinking resumes if the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist leads to a fresh expansion.
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as a load without the save request, since expandPlaylist already
                // asked the manager to save after expanding. The refresh progress stops even when
                // no playlist arrived.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audioplayer_1607014897_ffbd3b0b64_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshing();
                return;
            }
            if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev291430.app640530.Audioplayer_1607014897_ffbd3b0b64.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; ERROR_EXPANDING stops the refresh
                // progress. valueOf throws IllegalArgumentException for a name that is not a
                // constant.
                String status = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            // Every service broadcast is ignored unless the service is playing this playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and zero progress. Stopped
                // resets the progress, shows the play button and blanks a real title. Playing
                // refreshes everything. Paused shows play and blinks the time. The rows are then
                // redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text arriving while stopped and a real
                // title is shown becomes blank, which keeps the stopped state free of a stale
                // title.
                String text = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title area when one is present.
                String message = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread. For each playlist item with a cache entry it repairs the
         * downloaded flag against the file on disk: a flag without a file is cleared, and a
         * DOWNLOADED status without the flag gets the flag or falls back to NONE. The result tells
         * whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = currentPlaylist;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, the item from AudioItem.empty() is
                    // compared instead, so the current-item steps below are skipped for this
                    // playlist.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.sameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.filePath))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                // When downloads are allowed, queued entries are requeued if the
                                // item is downloadable and not live. A PLAYING or STREAMING status
                                // on an item that is not the service's current one becomes
                                // STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.queueDownload(item.uri);
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. If it is neither playing nor
                            // paused, the item is skipped.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        status = CacheItem.Status.STREAMING;
                                    else
                                        status = CacheItem.Status.PLAYING;
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    status = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-consistency repair runs; an entry
                    // that is already consistent is skipped and does not count as a change.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath))
                                        continue;
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Cancellation needs no cleanup, since the loop checks isCancelled and stops early.
         */
        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
