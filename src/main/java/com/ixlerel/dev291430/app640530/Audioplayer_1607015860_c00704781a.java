/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, skip, seek, shuffle and repeat actions to a bound AudioService as action
 * intents. Playback state comes back two ways, through the service connection and through local
 * broadcasts, and both paths end in refreshPlaybackUi, which redraws the seek bar, times, title
 * and play/pause buttons. Playlists that must be expanded are loaded, expanded and saved by a
 * separate playlist-manager service; its broadcasts replace the playlist field and then resync the
 * service's copy. Long-press menus can set a track as a ringtone, notification or alarm sound
 * (after a write-settings step and a storage-permission step), share track text, control caching,
 * or open a track-info dialog whose metadata is read on a background task. The service binding and
 * all three receivers are set up in onStart and torn down in onStop.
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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener. Tapping a row therefore goes to onItemClick and then playTrackAt, and
 * long-pressing a row goes to onItemCreateMenu and then onContextItemSelected.
 */
public class Audioplayer_1607015860_c00704781a
		extends AndromoActivity
		implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
	private static boolean startedOnce = true;
	/**
	 * One instance is shared by all instances of the activity. Within this class only
	 * isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set in onCreate. playTrackAt, onClick, refreshPlaybackUi and the service receiver call
	 * getAdapter on it without a null check, so none of them may run before onCreate has finished.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The receivers are registered in onStart and unregistered and nulled in onStop. A null field
     * means that receiver is not currently registered, which keeps onStart from registering it
     * twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache reconciliation task, if any. onStop cancels it and clears the field, so a
     * finished screen does not redraw from its result.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * True when the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu sees the flag and starts the spinner then. The flag is kept across
	 * recreation through the saved instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. onCreate sets it to true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. While it is set, the
     * first chance to play track 0 is taken once both the service and the playlist exist, and the
     * flag is cleared after that attempt whether or not playback actually started.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Set to true while the activity hands over a non-configuration instance, and reset in
     * onPause.
     */
    private boolean retainedInstance;

    private int toolbarColor;
    /**
     * The accent and icon colors start from a fixed packed ARGB value. applyThemeColors overwrites
     * them in onCreate and again whenever the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Views that are looked up lazily and then cached. onStop and playTrackAt null some of them so
     * the next use looks them up again.
     */
    private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

    /**
     * State for the track-info dialog. trackInfoTask is the background fetch in flight.
     * pendingTrackItem is the item being fetched, and it is saved as a parcelable so a recreated
     * activity can restart the fetch. The trackInfo strings fill the dialog's sections and survive
     * recreation through the saved instance state.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset of the info dialog. It is saved only while the dialog is showing
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The list this screen shows. The manager's loaded and expanded broadcasts replace it, and
     * after onServiceConnected it may be the very same object the service holds, so changes made
     * to it here also reach the service.
     */
    private Playlist playlist;
    private CacheWatcher cacheWatcher;

    /**
     * These flags decide which long-press menu entries onItemCreateMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * A Handler built with no arguments attaches to the looper of the thread that creates it. For
     * an activity field that is the main thread, so Runnables posted from task callbacks run their
     * dialog and view work there.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound becomes true only when the connection reports in. serviceBindRequested is set
     * as soon as bindService is called, so onStart does not bind a second time while a bind is
     * still pending. onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Connection callback for AudioService. On connect it shares playlists with the service,
     * redraws the player, and carries out any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder hands out the service through its serviceRef. The steps below test
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this screen's list, the current-time label starts
            // blinking right away, so the paused state is visible without waiting for a broadcast.
            if (audioService != null && isQueuePlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if (playlist != null && audioService != null)
            {
                // The service already holds a non-empty list. If it is the same list as ours, the
                // activity adopts the service's instance and gives it to the adapter, so the
                // current index and the modes are then shared between the two.
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0)
                {
                    if (playlist.isSameList(svcList))
                    {
                        playlist = svcList;
                        audioService.startOffset = 0;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it receives ours with a zero
                    // start offset and auto-advance turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoAdvance(false);
                }

                // Auto-play is allowed only when it would not cut into the user's own playback:
                // the service must be stopped, or paused on a different list. For example, if the
                // service is paused on this same list, mayAutoPlay is false and nothing starts.
                boolean mayAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                // An explicit AutoPlayTrack extra takes priority over the plain
                // auto-play-on-launch flag. Both are cleared after one attempt, so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored modes, which the service's
            // list may have just changed.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its last reference, and
            // playTrackAt uses serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection callback for AudioCacheService. On connect it gives the service a shared cache
     * file name and a cache file name for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audioplayer_1607015860_c00704781a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheWatcher is dropped together with the connection.
            cacheWatcher = null;
        }
    };

	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, which produces the blinking
	 * time shown while playback is paused. The run does nothing until that view has been looked
	 * up.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
	});

	/**
	 * Builds the lowercase event name, which comes out as "audio_event".
	 */
	private static String analyticsEventName()
    {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Before API 23 (Marshmallow) there is no per-app write-settings grant, so the method returns
     * true. From API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Shows a yes/no prompt. Callers pass one click listener that switches on the button id, plus
     * a cancel listener, and both of those reset the pending ringtone request when the user
     * refuses.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * First step for a device that does not yet let the app write system settings. It records the
     * pending group and track, then asks the user. Agreeing opens the system screen for this
     * package with request code 50, and the flow continues in onActivityResult.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position)
    {
        pendingGroup = ringtoneType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Refusing or dismissing clears the pending request, so a later
                        // onActivityResult finds nothing to resume.
                        pendingGroup = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingGroup = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(prompt, clickListener, cancelListener);
    }

    /**
     * Second step: the storage permission. If the permission is already granted, the sound is set
     * at once. Otherwise the group id itself is used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm. For
     * example, ringtone group 1 gives request code 1, which lands in the MENUGROUP_RINGTONE case.
     */
    private void requestMediaPermissionThenSet(int ringtoneType, int position)
    {
        pendingGroup = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user is asked first. The
            // actual request is made only if they agree.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group saved in pendingGroup is used as the request code,
                                // following the same convention as the direct request below.
                                ActivityCompat.requestPermissions(Audioplayer_1607015860_c00704781a.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingGroup = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(prompt, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Maps the menu group to a RingtoneManager type. Any other group sets nothing, but the
        // pending state is still cleared.
        switch (ringtoneType)
        {
            case MENUGROUP_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENUGROUP_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENUGROUP_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingGroup = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * A single Toast is reused and only its text is replaced, so quick successive mode changes
	 * update one message instead of queueing several.
	 */
	private Toast toast = null;
	private void showToast(String msg)
	{
        // Empty and null messages are ignored.
        if (null != msg && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
	}

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getNameIndex, and the share text
     * later uses it to look up the app name.
     */
    int playerType = -1;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Startup order: inflate the controls, wire the buttons, set up the list, restore saved state,
     * read the launch intent, then either request the playlist from the manager service or build
     * it directly from the resource arrays. The service is not bound yet; that happens in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607015860_c00704781a_activity_title);

		// The player controls live in a ViewStub. Setting NO_ID keeps the stub's own id on the
		// inflated layout, which is why onToolbarSwatchReady can find the controls by
		// R.id.music_controls.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout. Any button that is missing is simply left
        // unwired.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button  = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button  = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter's content changes do not change the RecyclerView's size, so layout passes
        // can be skipped.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerType == -1)
        {
            playerType = AppInfo.getNameIndex(this);
        }

        boolean showingDialog = false;

        // A pending track-info fetch counts as an open dialog. That makes the playlist load below
        // ask for max age 0 instead of the one-day value.
        if (null != savedInstanceState)
        {
            showingDialog = savedInstanceState.getBoolean(KEY_SHOWINGTRACKINFO);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(KEY_LASTBADHTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTINGTRACKINFO);
            if (pendingTrackItem != null)
            {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFOTITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFOALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFOARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFOYEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFOSHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUSTEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(KEY_STARTPROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLISTISEXPANDABLE);
        }

        boolean skipPlaylistLoad = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch intent can name a track to auto-play. A launch from the notification
            // suppresses the auto-play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            skipPlaylistLoad = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the home screen gives null state and fromNotification
        // false, so the flag is true. After a rotation savedInstanceState is not null, so it is
        // false.
        autoPlayPending = ((savedInstanceState == null) && (skipPlaylistLoad == false));

        // Only when the manager service is not already busy does the screen start its own load.
        // Expandable lists go through the manager; fixed lists are built here directly from
        // resources.
        if (!Audioplayer_1607015860_c00704781a_PlaylistManager.isActive(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015860_c00704781a_track_types, R.array.Audioplayer_1607015860_c00704781a_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 86400000 ms (24 hours) is passed normally, and 0 while a dialog is
                // open or a fetch is pending.
                long ageMillis = (!showingTrackInfo && !showingDialog) ? 86400000L : 0L;
                startPlaylistLoad(ageMillis);
            }
            else
            {
                // A fixed list is built from the four parallel resource arrays, using the stored
                // shuffle and repeat modes and this class as its owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.listPath = "Audioplayer_1607015860_c00704781a/playlist_20";
                Playlist.PlaylistExpander loaded = builder.loadFromResources(this, R.array.Audioplayer_1607015860_c00704781a_track_files,
                                                                            R.array.Audioplayer_1607015860_c00704781a_track_titles,
                                                                            R.array.Audioplayer_1607015860_c00704781a_track_descriptions,
                                                                            R.array.Audioplayer_1607015860_c00704781a_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                // A new activity instance has no service yet at this point, so refreshAdapter
                // skips its auto-play block. onServiceConnected performs that attempt later.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already working on the list. Expandability is recomputed only on a
            // fresh creation, because a recreated activity restored it from the saved state.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015860_c00704781a_track_types, R.array.Audioplayer_1607015860_c00704781a_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1607015860_c00704781a_PlaylistManager.isWorking(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Writes under the same keys that onCreate reads. The dialog scroll offset is written only
     * while the info dialog is showing, so at other times onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable(KEY_GETTINGTRACKINFO, pendingTrackItem);
        }
        outState.putString(KEY_LASTBADHTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFOTITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFOARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFOYEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFODESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_STARTPROGRESS, progressRunning);
        outState.putBoolean(KEY_NEEDREFRESHACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLISTISEXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUSTEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the given max age. The
     * result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void startPlaylistLoad(long ageMillis)
    {
        Intent loadIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.action.LOAD",
                                       null, this, Audioplayer_1607015860_c00704781a_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015860_c00704781a_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(loadIntent);
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference
     * before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
		super.onStart();
        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if it is not already running. The
        // connection then delivers the instance to serviceConnection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent through the same manager inside this
        // process. These filters cover the service's state, now-playing text, position, track and
        // error actions.
        if (serviceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The player is redrawn from whatever service reference is already held.
        // onServiceConnected redraws it again once binding completes.
        refreshPlaybackUi();
	}

    /**
     * On returning from the stopped state, an expandable list is picked up from the manager
     * according to the status it reports. EXPANDED starts a new expansion, and SAVED reloads the
     * saved list with a one-day max age.
     */
    @Override
	protected void onRestart()
    {
		super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus state = Audioplayer_1607015860_c00704781a_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
	}

    @Override
	public void onResume() {
		super.onResume();
	}

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position and the playback cursor every time the screen leaves the
     * foreground, so restoreListPosition can return to them.
     */
    @Override
	public void onPause()
    {
		super.onPause();

        saveListPosition();
        retainedInstance = false;
	}

    /**
     * Teardown that mirrors onStart. It saves an expandable list that the manager reports as not
     * yet saved, cancels cache reconciliation, unbinds, unregisters all three receivers and
     * forgets the cached views.
     */
    @Override
	public void onStop()
    {
		super.onStop();
        if (playlistExpandable && !Audioplayer_1607015860_c00704781a_PlaylistManager.isSaved(this))
        {
            savePlaylistState();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when a bind was only requested and has not connected yet,
        // so the pending request is withdrawn as well.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these cached views makes the progress ticker stop on its next run, because it
        // returns when seekBar is null.
        titleView = null;
        seekBar = null;
        // The spinner is stopped, and progressRunning is cleared so it is not restarted on the
        // next menu creation.
        hideRefreshProgress();
	}

    /**
     * color1 tints the player bar unless it is -1. color2 becomes the accent color, and -1 there
     * falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color1, int color2)
    {
        if (color1 != -1)
        {
            toolbarColor = color1;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color2);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1607015860_c00704781a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsThenSet. The permission is checked
     * again with canWriteSettings instead of reading resultCode. If it is now granted, the flow
     * goes on to the storage-permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingGroup != -1 && pendingTrackIndex != -1)
                {
                    requestMediaPermissionThenSet(pendingGroup, pendingTrackIndex);
                }
            }
            else
            {
                pendingGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes here are the menu group ids 1 to 3 used in requestMediaPermissionThenSet. Any
     * other code goes to the base class. The pending request is cleared after every answer,
     * whether granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENUGROUP_RINGTONE:
                // An empty grant array, which is what a cancelled request returns, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENUGROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Decides the accent color, either from the argument or from the toolbar theme's contrast
     * color when -1 is passed, and an icon color muted against the theme's primary. It then tints
     * the transport controls and time labels with the accent and the shuffle and repeat indicators
     * with the muted color. If -1 is passed and no toolbar theme is found, accentColor keeps its
     * previous value.
     */
    private void applyThemeColors(int customColor)
    {
        if (customColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
                int accent = ThemeUtils.getContrastColor(primaryColor);
                accentColor = accent;
            }
        }
        else
        {
            accentColor = customColor;
        }
        // iconColor falls back to the accent when no toolbar theme resolves.
        iconColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
            int icon = ThemeUtils.getMutedColor(primaryColor, accentColor);
            iconColor = icon;
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the muted resting color here. updateShuffleIcon
        // and updateRepeatIcon switch them to the accent when their mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The share item is forced to show as a toolbar action with a share icon. The refresh item is
     * kept only when a refresh action is needed, and if a spinner was requested before this item
     * existed, it is started now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater together with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Before the menu opens, the radio entry matching the current mode is checked. For example,
     * SHUFFLE checks shuffle_mode_on, and ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int code = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(code);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int code = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        code = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        code = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(code);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Items that leave handled false are passed on to the base class. The
     * shuffle cases set the mode but leave handled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices act only once a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Refresh saves the scroll position and then asks the manager to rebuild the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds the share text. When the service has a prepared track it uses the now-playing
            // text, unless that is the "no track" text, followed by the item's web link. Otherwise
            // it describes the local current track. As a last resort it shares the app name.
            // Example: the title "Song" with a web link gives the listening_to text for "Song", a
            // space, and the link.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.currentIndex() != -1)
                    {
                        nowPlaying = describeTrack(playlist.currentItem());
                    }
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, playerType));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
		if (!handled)
        {
			return super.onOptionsItemSelected(item);
        }
		return true;
	}

	/**
	 * Passes the playlist to the manager through its static setter, not through the intent, and
	 * sets it before startService sends the SAVE action together with the target file name.
	 */
	private void savePlaylistState() {
		Intent playlistIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.action.SAVE",
                                           null, this, Audioplayer_1607015860_c00704781a_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015860_c00704781a_playlist.json");

        Audioplayer_1607015860_c00704781a_PlaylistManager.setPlaylist(playlist);

        startService(playlistIntent);
	}

	private String statusText;
	/**
	 * statusText keeps the latest title even when the view cannot be found. onSaveInstanceState
	 * stores it, and other methods compare it with the "no track" text.
	 */
	private void setTrackTitle(String title)
    {
        statusText = title;

		if (titleView == null)
        {
			titleView = ((TextView)findViewById(R.id.track_title));
		}
		if (titleView != null)
        {
			titleView.setText(title);
		}
	}

	private void startTimeBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

	/**
	 * The blink may have stopped while the label was hidden, so visibility is forced back to
	 * VISIBLE. Nothing happens before the time view has been looked up.
	 */
	private void stopTimeBlink()
    {
		if (blinkController != null && currentTimeView != null)
        {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
    {
		if (totalTimeView == null)
        {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null)
        {
			totalTimeView.setText(time);
		}
	}

    /**
     * Used when playback stops. The bar goes to the start and the label to "0:00".
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when a service exists and its current list is the same list as this screen's. This
     * gates prev, next and seeking, and it is the first check in AudioServiceReceiver.
     */
    private boolean isQueuePlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as available. Only a reported PHONE_TYPE_NONE returns
     * false, and in that case the ringtone menu entry is not offered.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null or empty name and when the cache service is not connected. Otherwise it
     * checks the path returned by the cache service on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Turns a RingtoneManager type into its user-facing label. Any other type throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String soundTypeLabel(int type)
    {
        int labelId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String label = getString(labelId);
        return label;
    }

    /**
     * The checks run in this order: external storage, playlist, valid index, not a live stream,
     * and a telephony-capable device when the type is a ringtone. Each failure shows a toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the sound type,
     * and its result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isStorageMounted())
        {
            Playlist queue = playlist;
            if (queue != null)
            {
                AudioItem item = (queue.isValidIndex(position)) ? queue.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable())
                    {
                        if (soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", queue.folder);
                    ringtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved position. It then runs the same auto-play rules as onServiceConnected, but only
	 * when a service reference exists.
	 */
	private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607015860_c00704781a);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean sameQueue = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else
                if (!autoPlayPending)
                {
                    return;
                }
                else
                {
                    boolean sameQueue = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
                    {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
	}

    /**
     * The track index from the launch intent, or -1 when none was given. It is reset to -1 after
     * the first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Instance-state keys. onSaveInstanceState and onCreate must use the same strings, or the
     * saved values are silently lost.
     */
    private static final String KEY_STARTPROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUSTEXT = "StatusText";
    private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String KEY_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFOYEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LASTBADHTML = "LastBad7Html";
    private static final String KEY_GETTINGTRACKINFO = "GettingTrackInfo";

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the activity's own scroll position.
     */
    private SharedPreferences getAppPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored mode name. Because a default name is supplied, the result is null only when
     * prefs is null. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Resolution order: the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Follows the same contract as loadSavedShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Resolution order: the stored preference, then the local playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Scrolls to the index saved by saveListPosition. When nothing was saved it scrolls to 0, the
     * top of the list.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int lastSeenPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastSeenPosition == RecyclerView.NO_POSITION)
            {
                lastSeenPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", lastSeenPosition);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Active shuffle is tinted with the accent. Sequential, and any other value, restores the
     * plain shuffle drawable in the muted icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the accent. ALL_TRACKS shows the repeat drawable
     * in the accent. OFF, and any other value, shows the repeat drawable in the muted color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to the local list, then to the icon, and stores it.
     * getRepeatMode reads the stored value first, so the mode also survives restarts. The toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Shuffles the local list first. The service's list is shuffled only when its order no longer
     * matches the local one. When both fields hold the same object, that object has just been
     * shuffled and already matches, so it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcList != null)
        {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : (svcList.hasSameOrder(playlist) == false)))
            {
                svcList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (null != msg && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens until both a service and a loaded list exist. A service without a list
        // still receives the loaded list.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null)
            {
                Playlist.sync();
                // The callers have just assigned the loaded list to playlist. When the service's
                // list has equal content, the index matching is skipped. When it differs and is
                // not the same list, the method returns without handing anything over.
                if (!svcList.contentEquals((Object)playlist))
                {
                    if (!svcList.isSameList(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the loaded
                    // list by identity, and then by URI. Example: if the service plays "b.mp3" at
                    // index 1 and the loaded list has it at index 3, the loaded list's cursor
                    // moves to 3.
                    int loadedPosition = svcList.currentIndex();
                    if (loadedPosition == -1 || !AudioItem.areSame(svcList.getItem(loadedPosition), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            loadedPosition = loadedPlaylist.indexOf(item);
                            if (loadedPosition == -1)
                            {
                                loadedPosition = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            loadedPosition = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(loadedPosition))
                    {
                        loadedPlaylist.setCurrentIndex(loadedPosition);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startOffset = 0;
        }
    }

	/**
	 * Handles the player-bar buttons. Transport actions are sent as intents to the service's own
	 * class using the service's action strings. Nothing is sent while no service reference exists.
	 */
	@Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        // Play gives the service this screen's list and its current index, or 0 when there is no
        // list, so playback always starts on the list the user is looking at.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", ((playlist != null) ? playlist.currentIndex() : 0));
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else
        if (id == R.id.prev)
        {
            // While the service is playing this list, prev and next go to the service. Otherwise
            // they only move the local cursor and redraw the rows.
            if (isQueuePlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.next)
        {
            if (isQueuePlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // The button toggles between SEQUENTIAL and SHUFFLE and announces the new state with a
            // toast.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Each press cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
        }
	}

    /**
     * Moves the cursor and takes the item at the same position from the adapter. When both the
     * item and a service exist, it hands over the list and sends a play intent with that index. If
     * the connection has dropped, it binds again with that same intent, and onServiceConnected
     * redraws the player instead of this method.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the cached title view makes the next setTrackTitle look the view up
            // again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id.
     * onContextItemSelected decodes both. The ringtone entry is offered only on devices that
     * report telephony.
     */
    @Override
    public final void onItemCreateMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENUGROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for long-press menu entries. The first three also serve as permission request
     * codes in requestMediaPermissionThenSet and onRequestPermissionsResult, so their values must
     * stay distinct from other request codes handled by the base class.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;

    private static final int MENUGROUP_SHOW_TRACK_INFO = 6;

    private static final int MENUGROUP_CACHE_AND_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_KEEP_OFFLINE = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_PLAY_THIS_ONLY = 15;

    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_RESTART = 18;
    private static final int MENUGROUP_DELETE = 19;

    /**
     * The group and track waiting for the write-settings or storage grant, or -1 when nothing is
     * waiting. Every exit path of the permission flow resets them.
     */
    private int pendingGroup = -1;
    private int pendingTrackIndex = -1;

    /**
     * Decodes item id as track index and group as action. The info entry shows the progress
     * dialog, and onPrepareDialog starts the fetch for pendingTrackItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        if (group == MENUGROUP_SHOW_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (group)
        {
            // Each sound type first checks write-settings access. With access it goes straight to
            // the storage step; without it, it asks for write-settings first.
            case MENUGROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestMediaPermissionThenSet(MENUGROUP_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MENUGROUP_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENUGROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestMediaPermissionThenSet(MENUGROUP_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MENUGROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENUGROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestMediaPermissionThenSet(MENUGROUP_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MENUGROUP_ALARM, trackIndex);
                    }
                }
                break;

            // Shares the describeTrack text for the chosen row through an ACTION_SEND chooser. A
            // missing item or a missing playlist shows a toast instead.
            case MENUGROUP_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    Playlist queue = playlist;
                    if (queue != null)
                    {
                        AudioItem audioItem = queue.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String details = describeTrack(audioItem);
                            if (details.length() == 0)
                            {
                                details = getString(R.string.listening_to, AppInfo.getName(this, playerType));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, details);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only a cacheable, non-live item is handled. A play intent for this track is
            // prepared, carrying the playlist id, the manager prefix, the title and a pending load
            // intent. It is wrapped as a PendingIntent and handed to the cache download, which
            // marks it for auto-play.
            case MENUGROUP_CACHE_AND_PLAY:
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                // PendingIntents for the same component are told apart by request code, so each
                // gets a fresh one from RequestCodes.next(). This keeps the play and load intents
                // from replacing each other or earlier ones.
                int requestCode = RequestCodes.next();
                Playlist localList = playlist;
                String title = audioItem.title;

                Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY",
                                               null, this, AudioService.class);
                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                if (localList != null)
                {
                    playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", localList.id);
                }
                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607015860_c00704781a_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                }

                Intent loadIntent = Audioplayer_1607015860_c00704781a_PlaylistManager.createLoadIntent(this, "Audioplayer_1607015860_c00704781a_playlist.json");
                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null)
                {
                    // With a connected cache service the call is direct. Otherwise a DOWNLOAD
                    // intent carrying the same data starts the service.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent nowIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(), AudioCacheService.class);
                        nowIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                        nowIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                        nowIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(nowIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Queues a plain download with auto-play off. It uses the direct call when the cache
            // service is connected, and a start intent when it is not.
            case MENUGROUP_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                if (cacheService == null)
                {
                    Intent nowIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                                  null, getApplicationContext(), AudioCacheService.class);
                    nowIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                    nowIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                    startService(nowIntent);
                }
                else
                {
                    cacheService.enqueueDownload(audioItem.uri);
                }
                break;
            }

            case MENUGROUP_KEEP_OFFLINE:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.keepOffline(audioItem.uri);
                    }
                }
                break;
            }

            case MENUGROUP_PLAY:
            case MENUGROUP_PLAY_THIS_ONLY:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the chosen row is the current item of the list the
            // service is playing. Both also reset the start offset and turn auto-advance off.
            case MENUGROUP_PAUSE:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoAdvance(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case MENUGROUP_STOP:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoAdvance(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // For the row that is playing, it seeks to 0 and resets the cached progress. For any
            // other row, it resets the cached progress only, which needs the cache service. The
            // rows are redrawn only if something changed.
            case MENUGROUP_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy, directly or through a DELETE intent.
            case MENUGROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
                                                             null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and appending the web link,
     * then wraps it in the listening_to string. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". Without a title, only the URI is used. A null item
     * still returns the wrapped empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String tmp = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveExtras = false;
                haveExtras = (album != null && album.length() > 0) || haveExtras;
                haveExtras = (artist != null && artist.length() > 0) || haveExtras;
                haveExtras = (year != null && year.length() > 0) || haveExtras;

                if (haveExtras)
                {
                    name += " (";
                    if (album != null && album.length() > 0)
                    {
                        name += album;
                        if (artist != null && artist.length() > 0)
                        {
                            name += ", " + artist;
                        }
                        if (year != null && year.length() > 0)
                        {
                            name += ", " + year;
                        }
                    }
                    else
                    {
                        if (artist != null && artist.length() > 0)
                        {
                            name += artist;
                            if (year != null && year.length() > 0)
                            {
                                name += ", " + year;
                            }
                        }
                        else
                        if (year != null && year.length() > 0)
                        {
                            name += year;
                        }
                    }
                    name += ")";
                }
                if (item.hasWebLink())
                {
                    name = ((name.length() > 0) ? name + " " : name) + item.uri;
                }
                tmp += name;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    tmp += item.uri;
                }
            }
        }

        String nowPlaying = getString(R.string.listening_to, tmp);
        return nowPlaying;
    }

    /**
     * Fills the dialog fields for a live stream. StreamStats.empty() is compared by identity and
     * means no data. With data, the title gets the current song after two line separators, and the
     * stats block lists the status, the listener counts and the bitrate. A non-zero status counts
     * as online.
     */
    private void setStreamTrackInfo(AudioItem item, StreamStats data)
    {
        String shoutcast;
        if (data != null && data != StreamStats.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (data.getSongTitle().length() > 0) ? item.title + newline + newline + data.getSongTitle() : item.title;

            shoutcast = getString((data.status != 0) ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                              data.currentListeners,
                              data.uniqueListeners
                    ) +

                    newline +
                    getString(R.string.metadata_peak_listeners,
                              data.peakListeners
                    ) +

                    newline +
                    getString(R.string.metadata_max_listeners,
                              data.maxListeners
                    ) +

                    newline +
                    getString(R.string.metadata_bitrate,
                              data.bitrate
                    );
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year, so those fields are cleared and their sections
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from the fetch task's callback, so it only clears the task references and
     * posts the dialog work to the main-thread handler. A live fetch that returns no stats records
     * the URI in lastBadHtml, and the next request for that URI skips the network fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats data)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    if (isNewHtml(item.uri) && (data == null || data == StreamStats.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ids for the activity's managed dialogs. showDialog creates each one once and calls
     * onPrepareDialog on every show.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * The info view is inflated here and kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Dismissing the dialog by button or by cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                           {
                               @Override
                               public final void onClick(DialogInterface dialog, int which)
                               {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .b();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog. With no
                // task running, cancelling does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides the empty
     * ones. For the progress dialog it starts the fetch, so a progress dialog restored after
     * recreation restarts the fetch for the restored pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View sectionHeading, sectionListing;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String s;
                        // An empty or missing title falls back to the track_has_no_title text, so
                        // the title line is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            s = trackInfoTitle;
                        }
                        else
                        {
                            s = getString(R.string.track_has_no_title);
                        }
                        textView.setText(s);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    sectionListing = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending on whether the field has text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionListing = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionListing = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionListing = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionListing = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the newly filled text has been
                            // laid out. Scrolling earlier could clamp to a shorter height.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (sectionHeading != null)
                        {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionListing != null)
                        {
                            sectionListing.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the fetch. A live stream with a URI other than lastBadHtml gets
            // StreamInfoTask. A live stream matching lastBadHtml gets empty stats at once. An
            // asset item gets AssetInfoTask on an opened file descriptor, and anything else gets
            // FileMetadataTask on its URI.
            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem taskItem = pendingTrackItem;
                if (taskItem != null)
                {
                    if (taskItem.type.isLiveStream())
                    {
                        if (isNewHtml(taskItem.uri))
                        {
                            pendingTrackItem = taskItem;
                            IStreamInfoTaskListener listener = new IStreamInfoTaskListener()
                            {
                                @Override
                                public void onLoadingStarted()
                                {
                                }

                                @Override
                                public void onLoadingDone(StreamStats data)
                                {
                                    showTrackInfo(taskItem, data);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {taskItem.uri});
                            return;
                        }
                        showTrackInfo(taskItem, StreamStats.empty());
                        return;
                    }

                    pendingTrackItem = taskItem;
                    IAudioFileInfoTaskListener listener = new IAudioFileInfoTaskListener()
                    {
                        @Override
                        public void onLoadingStarted()
                        {
                        }

                        @Override
                        public void onLoadingDone(AudioFileSummary data)
                        {
                            // Runs on the task's callback thread, so only plain fields are set
                            // here and the dialog work is posted to the handler.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            final AudioFileSummary summary = data;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        // Without a summary, the item's own title is used and the
                                        // other tag fields are cleared.
                                        if (summary != null)
                                        {
                                            trackInfoTitle = summary.getTitle();
                                            trackInfoArtist = summary.getArtist();
                                            trackInfoAlbum = summary.getAlbum();
                                            trackInfoYear = summary.getYear();
                                        }
                                        else
                                        {
                                            trackInfoTitle = taskItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = taskItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (taskItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            final String source = taskItem.uri;
                            final String folder = playlist.folder;
                            // The asset path is the playlist folder and the URI joined by "/", or
                            // the URI alone when there is no folder. Example: folder "music" and
                            // URI "a.mp3" give "music/a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + source) : source;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] {taskItem.uri});
                    return;
                }
                // No pending item, for example after a cancel before recreation, so the progress
                // dialog is removed at once.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The last stream URI whose fetch returned no stats. It is written in a posted Runnable and
     * read in onPrepareDialog, and it is saved in instance state so the skip survives recreation.
     */
    volatile String lastBadHtml;
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Puts a fresh list shell into the manager, with the list path, the stored modes and this
     * class as owner. It then sends the four resource-array ids and the file name, with
     * save-after-expanding set. A PLAYLIST_EXPANDED or ERROR broadcast later hides the spinner
     * that is started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Audioplayer_1607015860_c00704781a_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.listPath = "Audioplayer_1607015860_c00704781a/playlist_20";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1607015860_c00704781a_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015860_c00704781a_track_files);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015860_c00704781a_track_titles);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015860_c00704781a_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015860_c00704781a_track_types);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015860_c00704781a_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * When the refresh item exists the call is made on it at once and progressRunning becomes
     * false. Otherwise progressRunning is set to true so onCreateOptionsMenu repeats the call once
     * the item has been created.
     */
    private void showRefreshProgress()
    {
        boolean startProgressOnActionReady = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
        }
        else
        {
            startProgressOnActionReady = true;
        }
        progressRunning = startProgressOnActionReady;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks the seek bar up fresh each time. If the service is on this list, it loads the
     * duration, the position and the times, sets the title when none is shown, starts the
     * once-a-second ticker while playing and attaches the seek listener. Otherwise it resets every
     * control to its idle state and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isQueuePlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no text is stored, or the "no track" text is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int len = audioService.getDuration();
                    if (len != -1)
                    {
                        setTotalTime(TimeFormatter.format(len));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the ticker chain. progressRunnable reposts itself each second
                        // while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. It seeks only for user drags, and
                // only while this list is the one playing, but it updates the time label for any
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean user)
                    {
                        if (user && audioService != null)
                        {
                            if (isQueuePlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button is shown only while the service is playing this list. In every other case
     * the play button is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isQueuePlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            int visibility = (showPause) ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility = (showPause) ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Updates the bar and the time label from the service position and reposts itself after 1000
     * ms while the service is playing. The chain ends when playback stops or when onStop has
     * nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
		public final void run()
        {
			if (audioService == null || seekBar == null)
            {
				return;
			}
            int progress = audioService.getPosition();
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
		}
	};

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace playlist with the manager's list,
     * reapply the stored modes, resync the service and redraw. NOT_LOADED starts an expansion.
     * ERROR hides the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before playlist is replaced. The new list is attached to the service
                // when the service exists and either has no list or holds the same list as the old
                // one. Example: if the service is playing a different screen's list, nothing is
                // attached.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1607015860_c00704781a_PlaylistManager.getPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A loaded list is saved back through the manager. The expanded branch does
                    // not save, because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylistState();

                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isQueuePlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1607015860_c00704781a_PlaylistManager.getPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015860_c00704781a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException. Only ERROR_EXPANDING stops the spinner.
                String data = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (data != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(data);
                    switch (statusValue) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts onto the player bar. Every broadcast is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( ! isQueuePlaying())
            {
                return;
            }

            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. A null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // The service is loading a track. The title takes the service's text, the
                    // pause button shows, blinking stops and the time returns to "0:00".
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playback ended. The seek bar resets and blinking stops. A title other than
                    // the "no track" text is blanked.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        String tmp = statusText;
                        if (tmp != null && ! tmp.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlaybackUi reloads the duration and position and restarts the ticker.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused playback shows the play button and starts blinking the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Row states such as the playing marker depend on the playback state, so all rows
                // are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty now-playing text becomes the "no track" text. While the service is
                // stopped and a real title is showing, new text blanks the title instead of
                // replacing it.
                String tmp = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                if (tmp == null || tmp.length() == 0)
                {
                    tmp = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        tmp = "";
                    }
                }
                setTrackTitle(tmp);
            }
            else
            if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
                && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries with the playlist and the cache settings in the background,
     * reading the activity's fields, and returns whether anything changed. onPostExecute then
     * redraws the rows. It does nothing unless both a playlist and a cache service exist.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1607015860_c00704781a activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist queue = activity.playlist;
            boolean changed = false;
            if (queue != null && activity.cacheService != null)
            {
                // Both settings are read once, so the whole pass uses one consistent snapshot.
                boolean prefsCachePlayback = CacheSettings.isCachePlaybackEnabled();
                boolean prefsDownloadAutomatically = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is on another list, a placeholder item stands in for the
                    // playing item, so no row counts as playing.
                    boolean localQueuePlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem localPlayingItem = (localQueuePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemIsPlaying = item.isSameAs(localPlayingItem);
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Keep-offline entries lose the flag unless cache playback is enabled
                            // and the file exists. Downloaded entries become keep-offline when
                            // their file exists, and go back to NONE otherwise.
                            if (cacheItem.keepOffline)
                            {
                                if (!(prefsCachePlayback && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setKeepOffline(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (prefsCachePlayback && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setKeepOffline(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Uses the state held by cacheItem as it was fetched above.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download enabled, queued entries for cacheable, non-live
                            // items are handed to the download queue.
                            if (prefsDownloadAutomatically && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                     && (!localQueuePlaying || !itemIsPlaying))
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row that is playing takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the row
                        // is left unchanged.
                        if (localQueuePlaying && itemIsPlaying)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, playState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the keep-offline and downloaded reconciliation runs.
                    // No playing state is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.keepOffline)
                            {
                                if (prefsCachePlayback && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setKeepOffline(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (prefsCachePlayback && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setKeepOffline(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boxed result of doInBackground is unwrapped here. Rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
