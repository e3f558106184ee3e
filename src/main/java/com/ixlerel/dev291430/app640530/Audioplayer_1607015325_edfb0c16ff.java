/*
 * Runs an audio playlist screen: a track list plus a player bar that drives a bound AudioService.
 * The playlist is either built at once from four resource arrays or, when expandable, loaded,
 * expanded and saved as JSON by the playlist manager service, whose local broadcasts install it
 * here and pass it to the player through setPlaylistInService. Player broadcasts and a one-second
 * poller keep the seek bar, times, title and play/pause buttons current. Shuffle and repeat modes
 * live in shared preferences and are mirrored into both playlists. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * Acts as the click listener for the player bar buttons and as the adapter's item-click and
 * context-menu listener. Row taps therefore arrive in onItemClicked, and long presses arrive in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audioplayer_1607015325_edfb0c16ff extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Theme slot used to pick the app title for share text. -1 means not chosen yet, and onCreate
     * then fills it from AppTitles.getDefaultTheme.
     */
    int themeIndex = -1;

    /**
     * Remember which system sound was asked for (a PERMISSION_REQUEST_ code) and which playlist
     * position it applies to, while the user passes through the write-settings screen or the
     * storage permission prompt. Both hold -1 when nothing is pending. Every deny, cancel and
     * completed-result path sets them back to -1, and onActivityResult continues only when both
     * are set.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * True when the track list must come from the playlist manager service instead of straight
     * from the resource arrays. It is kept across recreation in the saved state, and it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. onServiceConnected replaces it with the service's own object when
     * the two are isSameAs each other. A load or expansion broadcast replaces it with the
     * manager's current playlist. After such a swap the adapter is pointed at the new object, so
     * the rows reflect its current index.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first
     * time both a playlist and the bound service are present, refreshList or onServiceConnected
     * may start track 0 and then clear this flag. The automatic start therefore happens at most
     * once per launch.
     */
    private boolean initialLoad;

    /**
     * View lookups cached on first use. onStop clears seekBar and trackTitleView, and playTrack
     * clears trackTitleView, so the next access looks the view up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One toast is created on demand and reused; each new message is set as its text before it is
     * shown.
     */
    private Toast toast = null;

    /**
     * Tints for the player bar. applyThemeColors sets primaryColor for the transport buttons,
     * title and times, and secondaryColor for the shuffle and repeat indicators while their modes
     * are off. The mode indicators switch to primaryColor when their mode is active.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private static boolean firstLaunch = true;

    /**
     * serviceBinding is set when bindService is requested, and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, playTrack binds only when
     * not bound, and onStop unbinds only when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * State of the cache service connection; the disconnect callback of cacheConnection clears
     * cacheServiceBound and cacheBinding.
     */
    private CacheConnection cacheBinding;
    private boolean cacheServiceBound;

    /**
     * References taken from the binders on connection. audioService stays null until
     * onServiceConnected runs and is dropped in onDestroy, so almost every use checks it first.
     * audioCacheService is likewise null until its connection arrives, and the cache commands then
     * fall back to sending intents to AudioCacheService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast manager, used in onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the per-track context menu entries and for the toolbar share action. Each of
     * the four context flags is checked twice: once when the menu is built and again when the
     * entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink. Each blinker tick shows the current time when this is true
     * and hides it when false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables that task callbacks
     * post here run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent under AutoPlayTrack, or -1 when there is none.
     * Whichever of refreshList or onServiceConnected first has both playlist and service consumes
     * it and resets it to -1, whether or not the service state allowed the track to start.
     */
    private int autoPlayTrack = -1;

    /**
     * Receivers registered in onStart, then unregistered and set to null in onStop. The null
     * checks stop a second registration when onStart runs again without an onStop in between.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to AudioService. On connect it wires the service into the screen, reconciles the
     * service's playlist with the activity's and may start the first track. A disconnect only
     * clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through serviceRef. get() can return null, which is why
            // each later step tests audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before playlist reconciliation, so the seek bar and buttons
            // reflect whatever the service is doing at connect time.
            updatePlaybackUi();
            // If the service is paused on this screen's playlist, the current time starts blinking
            // straight away, matching what a Paused broadcast would do.
            if (audioService != null && isCurrentTrackPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation. A missing or empty service playlist receives ours, with
            // trackIndex 0 and play-on-prepare off. If the service already holds a list that
            // isSameAs ours, the activity adopts the service's object and gives it to the adapter,
            // so both sides read one current index. A different list in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                // This local shadows the field, which is why the field is reached below through
                // the qualified Audioplayer_1607015325_edfb0c16ff.this.playlist.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audioplayer_1607015325_edfb0c16ff.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayOnPrepare(false);
                } else {
                    if (Audioplayer_1607015325_edfb0c16ff.this.playlist.isSameAs(playlist)) {
                        Audioplayer_1607015325_edfb0c16ff.this.playlist = playlist;
                        audioService.trackIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track from the launching intent takes precedence. Otherwise track 0
                // starts only on the first load of a fresh launch. As in refreshList, either starts
                // only when the service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    // Because && binds before ||, this reads as stopped, or paused on another
                    // playlist. Example: the service is playing a list from another screen, so it
                    // is neither stopped nor paused, and the requested track is not started. The
                    // other list keeps going, while autoPlayTrack is still cleared below.
                    if (audioService.isStopped() || audioService.isPaused() && !Audioplayer_1607015325_edfb0c16ff.this.playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whatever happened above, so a later reconnect does not replay the
                    // requested track. initialLoad is cleared too, so track 0 does not start
                    // afterwards.
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else {
                    if (initialLoad) {
                        if (audioService.isStopped() || audioService.isPaused() && !Audioplayer_1607015325_edfb0c16ff.this.playlist.isSameAs(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
            // The icons are refreshed once the service is known, since getRepeatMode and
            // getShuffleMode can fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the cache index first and then this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadIndex("audio_cache.dat");
            audioCacheService.loadCacheFile("Audioplayer_1607015325_edfb0c16ff_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Does nothing until setCurrentTime or another setter has looked the time label up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * statusText mirrors the title last set through setTrackTitle; swatchColor holds the last
     * toolbar swatch applied to the player bar background.
     */
    private String statusText;
    private int swatchColor;

    /**
     * Polls the service's position once a second while it is playing. Each run reschedules itself
     * only if isPlaying is still true, so pausing or stopping ends the loop, and updatePlaybackUi
     * posts it again when playback is on. Without a service or a seek bar it does nothing and is
     * not rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available, and the label then
                // reads 0:00.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // A 1000 ms delay gives one update per second; posting through the seek bar
                    // ties the callback to that view's queue.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Created in onCreate; refreshList returns early without the RecyclerView, and the scroll
     * helpers need the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu does not contain it; the spinner helpers act on it
     * only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records that the refresh spinner was requested before the refresh item
     * existed; onCreateOptionsMenu shows it once the item is found. needRefresh decides whether
     * the refresh item is kept in the menu at all. Both survive recreation through the saved
     * state.
     */
    private boolean progressPending;
    private boolean needRefresh;


    /**
     * Applies a shuffle mode to the activity's playlist and then to the service's playlist. It
     * also updates the indicator, stores the mode under PLAYLIST_MODE and shows the message when
     * it is non-empty. The options menu passes null as the message, so the mode changes there
     * without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list right away; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity playlist or
                // sameContent reports that the two differ. A service list matching the one just
                // shuffled above is therefore not shuffled again here.
                if (playlist == null || !servicePlaylist.sameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getShuffleMode, which prefers the
                // stored value, already sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator with primaryColor when SHUFFLE is active. For SEQUENTIAL and any
     * other value it sets the shuffle drawable and the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, updates the indicator and
     * stores the mode under REPEAT_MODE. Unlike shuffle, the service's playlist object is not
     * changed directly; the service is told through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint per mode. OFF shows the plain repeat icon in secondaryColor, ONE_TRACK
     * shows the repeat-one icon in primaryColor, and ALL_TRACKS shows the plain icon in
     * primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the getters, so the stored preferences win over the playlist or
     * service values.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this screen's playlist. Example: the service is playing a list from another
     * screen, so isCurrentTrackPlaying is false and play stays visible here. Each button is looked
     * up if it has not been found yet.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean playbackVisible = isPlaying && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the tint colours and applies them to the player bar. A primary of -1 means no colour
     * was supplied, so the toolbar theme's primary text colour is used; if the theme attribute
     * does not resolve, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and is replaced by the theme's secondary text colour derived from it. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the swatch text colour.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), primaryColor);
        }
        // The transport buttons, title and both time labels take primaryColor. The two mode
        // indicators take secondaryColor until updateShuffleIcon or updateRepeatIcon retints them
        // for an active mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Starts the track at index in the activity's playlist. The item is fetched through the
     * adapter. If the adapter yields none, or no service is bound yet, only the playlist's current
     * index changes and nothing is sent. Otherwise the service gets this playlist and a play
     * intent carrying the index through startService, so the service runs independently of the
     * binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pl = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (pl != null) {
            clickedItem = (AudioItem) pl.getItem(index);
        }
        if (clickedItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // The service's fields are set before the play intent goes out; the track to play travels
        // separately in TRACK_INDEX.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setPlayOnPrepare(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next updatePlaybackUi rewrite the title from
        // getNowPlayingText, because it does so whenever trackTitleView is null.
        trackTitleView = null;
        // If the connection is not up yet, the same intent is used to bind and onServiceConnected
        // refreshes the UI. Otherwise the UI is refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON, with maxAge
     * sent as MAX_AGE_MILLISECS. onCreate passes 0 while track info is up or being fetched, and
     * DEFAULT_PLAYLIST_MAX_AGE (86,400,000 ms) otherwise. The answer returns as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent pmi = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1607015325_edfb0c16ff_PlaylistManager.class);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607015325_edfb0c16ff_playlist.json");
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmi);
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays of track files,
     * titles, descriptions and types, then save the result to the JSON file. A playlist with this
     * screen's id, current modes and class name is first published as the manager's current
     * playlist. The refresh spinner starts here; the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent pmi = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607015325_edfb0c16ff_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audioplayer_1607015325_edfb0c16ff/playlist_15";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Published before startService, so it is already in place when the manager handles the
        // EXPAND request.
        Audioplayer_1607015325_edfb0c16ff_PlaylistManager.setCurrentPlaylist(builder.build());
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607015325_edfb0c16ff_track_files);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607015325_edfb0c16ff_track_titles);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607015325_edfb0c16ff_track_descriptions);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607015325_edfb0c16ff_track_types);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607015325_edfb0c16ff_playlist.json");
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmi);
        showRefreshProgress();
    }

    /**
     * Publishes the activity's playlist as the manager's current one, then asks the manager to
     * write it to the JSON file. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
     * answer.
     */
    private void savePlaylist() {
        Intent pmi = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607015325_edfb0c16ff_PlaylistManager.class);
        pmi.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607015325_edfb0c16ff_playlist.json");
        Audioplayer_1607015325_edfb0c16ff_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmi);
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and
     * otherwise given the new playlist, and the saved scroll position is restored. When both
     * playlist and service exist, it then makes the same start decision as onServiceConnected, so
     * whichever of the two runs first with both present performs it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1607015325_edfb0c16ff));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, a start happens only after the first load. Example: a
                // fresh launch with no AutoPlayTrack extra and a stopped service has initialLoad
                // true, so track 0 starts. After a rotation initialLoad is false and this returns.
                if (!initialLoad) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            // initialLoad is cleared only when playlist and service were both present. If the
            // service was not connected yet, the decision is left to onServiceConnected.
            initialLoad = false;
        }
    }

    /**
     * Mode preferences use a fixed file name with mode 0 (private) rather than the activity's own
     * preferences, so anything opening the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode. loadRepeatMode already defaults to OFF when the key is
     * absent, so the playlist, service and OFF fallbacks are reached only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Same lookup as getRepeatMode: the stored PLAYLIST_MODE with SEQUENTIAL as default, and the
     * fallbacks only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name; setRepeatMode stores name(), which reads back unchanged.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE the same way; a value that matches no ShuffleMode name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the listIndex saved by saveScrollPosition in the activity's own
     * preferences, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, together with the playlist's player state and
     * current track. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, for example with an empty list, and that is saved as 0. Called from onPause and
     * before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Shows the refresh progress now, or once the refresh action is available
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressPending = false;
        } else {
            // With no refresh item yet, the request is remembered and carried out by
            // onCreateOptionsMenu.
            progressPending = true;
        }
    }

    /**
     * Stops the spinner if the item exists, and drops any pending request either way so that a
     * later menu creation does not start it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Synchronises the player bar with the service. When the service holds this playlist, the seek
     * bar is enabled; once a track is loaded, its maximum is the duration and its progress the
     * position, in the same units. The title is taken from the service only when none is cached,
     * or the placeholder is showing, so an error text shown earlier stays. The poller starts while
     * playing. Otherwise the bar is reset and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentTrackPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of formatting the -1.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener that replaces the previous one. Only user
                // drags seek, and only while the service holds this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlaybackButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service, or when the service holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlaybackButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Used for the Stopped broadcast; it looks the seek bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is set even when the view cannot be found. onSaveInstanceState stores it, and the
     * placeholder checks in updatePlaybackUi and AudioServiceReceiver compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused,
     * and each message sets new text before show.
     */
    private void showToast(String msg) {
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

    /**
     * Callers pass one click listener that switches on the button id, plus a cancel listener. Both
     * callers here clear the pending permission request on anything but the positive button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so this returns true.
     * From M on, the user's grant is read from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the device reports a phone radio, and also when no TelephonyManager is available;
     * only PHONE_TYPE_NONE counts as not a phone. The ringtone menu entry and setting a ringtone
     * both depend on this.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires the cache service, since the stored path is resolved through its getFullPath. A
     * null or empty path counts as no file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFullPath(path)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. DIALOG_PROGRESS preparation uses it
     * to choose between fetching stream info and showing the dialog with empty data.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First permission step for setting a system sound when the app may not write settings. The
     * request is remembered, then a confirm dialog offers the system write-settings screen for
     * this package, started with PERMISSION_REQUEST_SETTINGS; onActivityResult continues from
     * there. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsThen(int type, int position) {
        pendingPermissionCode = type;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                                startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step, which ensures write access to external storage and then sets the sound. Without
     * the grant, the rationale dialog comes first when the platform suggests one, and the
     * permission is requested with the sound type as request code. Example: a ringtone for row 4
     * sends request code 1, and a grant then calls setAsSystemSound(4, TYPE_RINGTONE). If the
     * grant is already held, the sound is set at once.
     */
    private void requestStoragePermissionThen(int type, int position) {
        pendingPermissionCode = type;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode still equals type here, since it
                                        // was stored at the top of the method.
                                        ActivityCompat.requestPermissions(Audioplayer_1607015325_edfb0c16ff.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right after the direct path. The paths that ask the user clear these values
            // in onRequestPermissionsResult or in the dialog handlers.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: storage mounted, playlist
     * present, valid position, not a live stream, and a phone for the ringtone type. Each failed
     * check shows a long toast and sends nothing. The service also receives the playlist folder
     * and the RingtoneManager type; it reports through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSystemSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSystemSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string, and any other type throws. The callers in
     * this class pass only the three handled types.
     */
    private String getSystemSoundName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores the time label after stopping, because the blinker may have left it invisible.
     * Nothing is done until the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivers stream info for item. The task and pending item are cleared at once. The rest is
     * posted to the UI thread: the progress dialog is removed, the fields are filled, the saved
     * scroll offset is reset to 0 and the track info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final AudioData data) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the track info fields for a stream. With data, the title is the item title, two line
     * separators and the song title, or just the item title when the song title is empty; item
     * title Radio and song Tune gives Radio, a blank line, then Tune. The statistics text lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines, and
     * status 0 reads offline. If data is null or AudioData.empty(), only the title and description
     * remain.
     */
    private void fillStreamTrackInfo(AudioItem item, AudioData data) {
        String shoutcast;
        if (data != null && data != AudioData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = data.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + data.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(data.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(data.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(data.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(data.bitrate))).toString();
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
     * Gives the service a newly loaded or expanded playlist while keeping its place. Callers
     * assign the new list to the playlist field first, so isEqualTo compares the service's list
     * with the incoming one. If they differ but are isSameAs, the service's current index carries
     * over. When that index is -1 or misses the service's current item, the item is looked up in
     * the new list by identity, then by url. A list failing isSameAs makes this return early.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.positionOf(currentItem);
                            // Example: the service's list has current index -1, but the current
                            // item's url matches row 5 of the new list, so row 5 becomes current.
                            if (index == -1) {
                                index = newPlaylist.positionOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveScrollPosition
                // later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Row taps start that track. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClicked(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the analytics event name: Audio lowercased plus _event gives audio_event.
     */
    private static String getEventName() {
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's item id is the row position and its
     * group id is the action, which onContextItemSelected decodes. The ringtone entry appears only
     * on phones, and each optional entry only when its flag allows. An out-of-range position
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isCellularPhone()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for a track inside the listening_to string. After a title, any non-empty
     * artist, album and year follow in brackets, separated by commas, and a stream also adds a
     * space and its url. Without a title, the url alone is used. Example: title Song, artist Band,
     * album Live and no year gives Song (Band, Live). With neither title nor url the name is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                name = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    name = name + " (";
                    if (haveArtist) {
                        name = name + artist;
                        if (haveAlbum) {
                            name = name + ", " + album;
                        }
                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    } else if (haveAlbum) {
                        name = name + album;
                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    } else if (haveYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (item.isStream()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    name = item.url;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607015325_edfb0c16ff_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker, with the key material, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is still pending, the flow continues into the storage permission step; otherwise the request
     * is dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionThen(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and plays its current index,
     * or 0 without a playlist, and pause and stop send the service's actions. Previous and next go
     * through the service when it holds this playlist; otherwise they only move the playlist's
     * current index and redraw the rows, without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // isCurrentTrackPlaying includes a null check of audioService, so the service is
                // used here only when it is bound.
                if (isCurrentTrackPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentTrackPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches long-press actions. The item id holds the playlist position and the group id
     * holds the action; -1 and unknown groups go to super. The sound-setting entries start with
     * the write-settings step when that permission is not held, and otherwise go straight to the
     * storage step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Stored before showDialog so that onPrepareDialog for DIALOG_PROGRESS
                        // finds the item and starts the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsThen(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThen(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsThen(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String desc = describeItem(shareItem);
                            if (desc.length() == 0) {
                                // If no description was produced, the text falls back to the app
                                // title for this theme.
                                String title = AppTitles.getTitle(this, themeIndex);
                                desc = getString(R.string.listening_to, title);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downItem = playlist.getItem(position);
                    // Downloads a cacheable, non-live track and plays it when done. A play intent
                    // for AudioService is wrapped in a PendingIntent and queued with the download.
                    // It carries the row, the playlist id, the manager's action prefix, the title
                    // and a pending reload of the playlist JSON.
                    if (downItem != null && downItem.isCacheable() && !downItem.stream.isLive()) {
                        Intent startIntent;
                        // Fresh request codes from PendingIntentIds keep the two pending intents
                        // apart. The platform treats pending intents with the same request code
                        // and an equal intent, with extras not compared, as one.
                        int requestCode = PendingIntentIds.nextId();
                        final Playlist cacheList = playlist;
                        final String trackTitle = downItem.title;
                        startIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                        if (cacheList != null) {
                            startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", cacheList.playlistId);
                        }
                        startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607015325_edfb0c16ff_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audioplayer_1607015325_edfb0c16ff_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1607015325_edfb0c16ff_playlist.json");
                        PendingIntent loadDispatchIntent = PendingIntent.getService(this,
                                PendingIntentIds.nextId(), loadIntent, 0);
                        startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", loadDispatchIntent);
                        PendingIntent startPending = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (startPending != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending intent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(downItem.url, false, true, startPending);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", downItem.url);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", startPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem dlnItem = playlist.getItem(position);
                    if (dlnItem != null && dlnItem.isCacheable() && !dlnItem.stream.isLive()) {
                        // Downloads without autoplay, either directly through the bound cache
                        // service or by intent when it is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", dlnItem.url);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(dlnItem.url);
                        }
                    }
                }
                break;
            // Stopping a download needs the bound cache service; without it this choice does
            // nothing.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOADS:
                if (playlist != null && audioCacheService != null) {
                    AudioItem dlcItem = playlist.getItem(position);
                    if (dlcItem != null) {
                        audioCacheService.stopDownload(dlcItem.url);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_NOW:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when this row is the current item of the playlist the
                // service holds; for any other row the choice does nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                    if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                    if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewinds a track. If the row is the current item of the service's playlist, the
            // service seeks to 0. In both cases the cache service's stored position for the row is
            // set to 0 when that service is bound. The rows are redrawn only when one of these
            // happened.
            case CONTEXT_MENU_GROUP_RESUME_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                    if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.indexOf(position), 0);
                        }
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.indexOf(position), 0);
                            isCurrent = true;
                        }
                    }
                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track through the bound cache service, or with a
            // DELETE intent to AudioCacheService when it is not bound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem delItem = playlist.getItem(position);
                    if (delItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", delItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(delItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a check inside it skipped the action.
        return true;
    }

    /**
     * Sets up the screen in order: toolbar title, player bar, button listeners and list, then
     * saved state, the launching intent and the playlist source. Saved state is read before the
     * load decision because the load's max age depends on whether track info was showing or
     * pending.
     */
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607015325_edfb0c16ff_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshList runs below, since
        // refreshList returns early without a RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTitles.getDefaultTheme(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track info dialog state and the player bar title. A pending track item
        // counts as track info in progress, which gives the playlist load below a max age of 0.
        if (instance != null) {
            hasTrackInfo = instance.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = instance.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) instance.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = instance.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = instance.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = instance.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = instance.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = instance.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = instance.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = instance.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = instance.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = instance.getBoolean(BUNDLE_PROGRESS_PENDING);
            needRefresh = instance.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = instance.getBoolean(BUNDLE_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(BUNDLE_AUTO_PLAY_TRACK_INDEX, -1);
            fromNotification = intent.getBooleanExtra(BUNDLE_FROM_NOTIFICATION, false);
        }

        // Example: a rotation brings a non-null bundle and a notification tap sets
        // fromNotification, so in both cases track 0 does not start on its own; an explicit
        // AutoPlayTrack can still start.
        initialLoad = instance == null && !fromNotification;

        // When the manager is not already loading, an expandable list is requested from it and
        // needRefresh keeps the refresh action. Otherwise the playlist is built directly from the
        // resource arrays and shown at once.
        if (!Audioplayer_1607015325_edfb0c16ff_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015325_edfb0c16ff_track_types, R.array.Audioplayer_1607015325_edfb0c16ff_track_files);
            if (playlistExpandable) {

                needRefresh = true;
                // Passes 0 while track info is showing or pending, and one day otherwise.
                startPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0 : DEFAULT_PLAYLIST_MAX_AGE);

            } else {

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audioplayer_1607015325_edfb0c16ff/playlist_15";
                builder = builder.withResources(
                        this, R.array.Audioplayer_1607015325_edfb0c16ff_track_files, R.array.Audioplayer_1607015325_edfb0c16ff_track_titles,
                        R.array.Audioplayer_1607015325_edfb0c16ff_track_descriptions, R.array.Audioplayer_1607015325_edfb0c16ff_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();

            }
        } else { // is loading
            // A load is already running, as when the screen is recreated mid-load. Expandability
            // is recomputed only on a fresh start, because a restored bundle already carries it.
            // The spinner is shown again if the manager is expanding.
            if (instance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015325_edfb0c16ff_track_types, R.array.Audioplayer_1607015325_edfb0c16ff_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1607015325_edfb0c16ff_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1); // set default colors before we have a swatch color
    }

    /**
     * Creates the managed dialogs. The track info dialog inflates its content into trackInfoView,
     * which onPrepareDialog fills and onSaveInstanceState reads the scroll from; its button and
     * cancel both clear showingTrackInfo. The progress dialog is indeterminate. Cancelling it
     * while a fetch runs cancels the task and removes the dialog, so the next showDialog creates
     * it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();

                break;
            case DIALOG_PROGRESS:
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. When sharing is enabled, the share item is shown as an action
     * with the share icon; otherwise it is removed. The refresh item is kept only when needRefresh
     * is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the service reference; the binding itself is
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle entries change the mode without a toast and still pass
     * on to super. The repeat entries count as handled only with a playlist. Share text prefers
     * the service's now-playing text for a loaded track, adding the url for streams; next comes
     * the current playlist item, and last the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so that the expanded list can come back to
                // the same row through refreshList.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String desc = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item1.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ti = playlist.getCurrentItem();
                        desc = describeItem(ti);
                    }
                }
                if (desc.length() == 0) {
                    String title = AppTitles.getTitle(this, themeIndex);
                    desc = getString(R.string.listening_to, title);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playlist position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each show. For track info, the title falls back to
     * track_has_no_title. Artist, album, year, statistics and description each show with their
     * heading and separator line only when their text is non-empty; otherwise all three are
     * hidden. For progress, this starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String name = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            name = trackInfoTitle;
                        }
                        title.setText(name);
                    }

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
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are queried with StreamInfoTask, unless their url equals lastBadHtml,
            // in which case the dialog shows empty data. Files use AssetInfoTask for assets and
            // FileMetadataTask otherwise. The task is kept in trackInfoTask so that cancelling the
            // progress dialog, or destroying the screen, can cancel it.
            case DIALOG_PROGRESS:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.stream.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackItem = item;
                            StreamInfoTask.ResponseHandler responseHandler = new StreamInfoTask.ResponseHandler() {

                                @Override
                                public void onInfo(final AudioData data) {
                                    showTrackInfo(item, data);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(responseHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            showTrackInfo(item, AudioData.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        FileMetadataTask.ResponseHandler responseHandler = new FileMetadataTask.ResponseHandler() {

                            // The metadata callback posts to the UI thread. There the returned
                            // info is appended to the title, the info fields other than the
                            // description are blanked, the info dialog is shown and the progress
                            // dialog is removed.
                            @Override
                            public void onInfo(final String info) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: title Song with empty info stays Song; a
                                            // non-empty info string is joined to the title with
                                            // nothing in between.
                                            trackInfoTitle = info.length() > 0 ? item.title + info : item.title;
                                            trackInfoShoutcast = null;
                                            trackInfoYear = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            pendingTrackItem = null;
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTask = null;
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(responseHandler);
                            trackInfoTask = aTask;
                            try {
                                String path = item.url;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder when one is set; folder
                                // music and url a.mp3 give music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                aTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fmt = new FileMetadataTask(responseHandler);
                            trackInfoTask = fmt;
                            fmt.execute(item.url);
                        }
                    }
                } else {
                    // With no item to fetch, the dialog is removed in a posted runnable, which
                    // runs after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this screen's, whether that service
     * is playing, paused or stopped. Both references must be non-null.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the submenu items matching the current shuffle and repeat modes before the menu
     * opens. A repeat mode outside the three cases checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModesItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModesItem != null) {
            SubMenu subMenu = shuffleModesItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModesItem = menu.findItem(R.id.repeat_mode);
        if (repeatModesItem != null) {
            SubMenu subMenu = repeatModesItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the PERMISSION_REQUEST_ value chosen in requestStoragePermissionThen.
     * When the first result is a grant, the pending row is set as that sound, and an empty result
     * does nothing. The pending values are cleared in every branch, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When an expandable list returns to the screen, the manager's status decides: EXPANDED
     * repeats the expansion, and SAVED reloads the file with a one-day age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audioplayer_1607015325_edfb0c16ff_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(DEFAULT_PLAYLIST_MAX_AGE);
                }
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

    /**
     * Marks that the instance is being carried across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags, expandability and the title text. The
     * scroll offset is read from the live dialog only while it is showing. Otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind exists or is pending. It then
     * registers the player, ringtone and playlist manager receivers, each only if not already
     * held, and refreshes the player bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It also unbinds, unregisters the receivers and drops the cached views. The spinner is
     * hidden and its pending request cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1607015325_edfb0c16ff_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound or a bind is pending keeps unbindService from throwing for a
        // connection that was never requested.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the player bar background unchanged. The text colour goes to
     * applyThemeColors, which uses the toolbar theme's colours when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies AudioService broadcasts to the player bar, but only while the service holds this
     * screen's playlist. STATE_CHANGED maps the state name to a PlaybackState and redraws the
     * rows, and POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message as the title. TRACK_CHANGED is not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentTrackPlaying()) {
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if STATE is absent and
                // IllegalArgumentException if it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;
                    // Preparing takes the title from the service, shows the pause button and
                    // rewinds the bar to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless the placeholder is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder. A real title that arrives while the
                        // service is stopped blanks the title instead, unless the placeholder is
                        // showing, in which case the new title is used.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                        setTrackTitle(title);
                    } else if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
                            && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Installs playlists produced by the manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored modes, pass it to the service through
     * setPlaylistInService, and redraw the list and icons. LOADED also saves the list and
     * refreshes the player bar. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced below: true when the
                // service has no playlist, or holds one that isSameAs the screen's previous list.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1607015325_edfb0c16ff_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // This only hands the list to the service with trackIndex 0; starting a track
                    // is left to the autoPlayTrack and initialLoad rules in refreshList.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentTrackPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1607015325_edfb0c16ff_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev291430.app640530.Audioplayer_1607015325_edfb0c16ff.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; an absent STATUS is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Runs off the UI thread and reconciles each item's cache record. Kept items lose their
         * cached mark when caching is off or the file is gone, and downloaded items become cached
         * when both hold, else NONE. With a service, queued items start downloading when
         * auto-download is on and the track is cacheable and not live. PLAYING or STREAMING
         * records of other tracks become STOPPED, and the current track takes the service's state.
         * Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, isCurrent is computed against
                    // AudioItem.empty(), and the isSame checks below keep this list's rows from
                    // taking the service's playback state.
                    AudioItem servicePlayingItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // Setting i to count ends the loop after this pass; cancellation is
                            // checked once per item.
                            i = count;
                        } else {
                            AudioItem cacheItem = playlist.getItem(i);
                            if (cacheItem != null) {
                                String key = cacheItem.url;
                                boolean isCurrent = cacheItem.isSameItem(servicePlayingItem);
                                if (audioCacheService.hasItem(key)) {
                                    CacheItem ci = audioCacheService.getItem(key);
                                    if (ci.keep) {
                                        if (!(enabled && cachedFileExists(ci.path))) {
                                            audioCacheService.setCached(key, false);
                                            itemChanged = true;
                                        }
                                    } else {
                                        if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (enabled && cachedFileExists(ci.path)) {
                                                audioCacheService.setCached(key, true);
                                            } else {
                                                audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                            }
                                            itemChanged = true;
                                        }
                                    }
                                    CacheItem.CacheState itemState = ci.state;
                                    if (!autoDownloadEnabled || itemState != CacheItem.CacheState.QUEUED) {
                                        if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                            if (!isSame || !isCurrent) {
                                                audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                                itemChanged = true;
                                            }
                                        }
                                    } else if (cacheItem.isCacheable() && !cacheItem.stream.isLive()) {
                                        audioCacheService.startDownload(cacheItem.url);
                                    }
                                }
                                // Only the item the service is on, within the same playlist, takes
                                // the live state. A service that is neither playing nor paused
                                // leaves the record as it is.
                                if (isSame && isCurrent) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheState state = audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                        audioCacheService.setState(key, state);
                                        itemChanged = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            i = count;
                        } else {
                            AudioItem cacheItem = playlist.getItem(i);
                            if (cacheItem != null) {
                                String key = cacheItem.url;
                                if (audioCacheService.hasItem(key)) {
                                    CacheItem ci = audioCacheService.getItem(key);
                                    if (ci.keep) {
                                        if (!(enabled && cachedFileExists(ci.path))) {
                                            audioCacheService.setCached(key, false);
                                            itemChanged = true;
                                        }
                                    } else {
                                        if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (enabled && cachedFileExists(ci.path)) {
                                                audioCacheService.setCached(key, true);
                                            } else {
                                                audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                            }
                                            itemChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Back on the UI thread, the rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 name the sound being set. Each is used both as the pending code and as
     * the runtime permission request code. 50 identifies the return from the write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the row position in each entry's item
     * id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NOW = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOADS = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Saved-state keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These two are read as extras of the launching intent rather than from the saved state.
     */
    private static final String BUNDLE_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String BUNDLE_FROM_NOTIFICATION = "fromNotification";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The int product stays below Integer.MAX_VALUE
     * (2,147,483,647) before being widened to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;  // 1 day

    /**
     * One ParentChecker shared by every instance through the static field; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Track whose info is being fetched. It is saved across recreation and counts as track info in
     * progress in onCreate. It is cleared once the info arrives, the fetch fails, the progress
     * dialog is cancelled or the screen is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts shown by the track info dialog, filled by fillStreamTrackInfo or by the file metadata
     * callback, and carried across recreation. onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied again
     * when the description is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; its button and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Url compared by isNewHtml; a live stream whose url matches is shown without being queried.
     * volatile makes a write from one thread visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Fetch in progress, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cache reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

}
