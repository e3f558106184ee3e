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

/**
 * Presents a list of audio items and the music controls, and binds to an AudioService instance so the user can control audio playback.
 */
public class Audioplayer_1607016046_07b2b167c3 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean isFirstLaunch = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * parent can be reached from here.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means the theme has not been looked up yet; onCreate fills it from AppInfo, and the share
   * fallbacks pass it to AppInfo.getAppName.
   */
  int themeId = -1;

  /**
   * Holds the last toolbar swatch that was not -1; onToolbarSwatchReady paints it as the music
   * controls background.
   */
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
   * recreation; several branches compare it with the no_track string to decide whether the title
   * may be overwritten.
   */
  private String statusText;

  // for external audio service
  private AudioService audioService;
  /**
   * serviceBindingPending is set when bindService is called and serviceConnected when the callback
   * arrives; onStart binds only when both are false, and onStop unbinds when either is set and
   * then clears both.
   */
  private boolean serviceConnected = false;
  private boolean serviceBindingPending = false;

  /**
   * Each receiver is non-null from its registration in onStart until onStop unregisters and nulls
   * it, which keeps every receiver registered at most once per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // for AudioCache service
  private AudioCacheService audioCacheService;
  /**
   * Set and cleared by cacheServiceConnection; a disconnect also drops pendingCacheTask.
   */
  private boolean cacheServiceBound;
  private CacheConnection pendingCacheTask;
  /**
   * Cancelled and dropped in onStop so no cache reconciliation outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  // for track info
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2): showTrackInfo fills these fields, onPrepareDialog
   * reads them, and onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is under way; saved as the "GettingTrackInfo" parcelable so a recreated
   * activity knows a lookup was running, and cleared when the lookup finishes, fails or is
   * cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task; cancelled by the progress dialog's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isDifferentFromLastHtml compares a live stream URI with this value; on a match the network
   * lookup is skipped and the dialog opens with empty stats. Saved under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources need expanding by the playlist manager; it decides the save in
   * onStop, the reload in onRestart and, through needRefreshAction, whether the refresh menu item
   * exists.
   */
  private boolean playlistExpandable;

  /**
   * -1 means no request is pending; otherwise the type is 1, 2 or 3 (ringtone, notification,
   * alarm) and the item id is the playlist position, kept while the permission dialogs or the
   * system settings screen are open.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItemId = -1;

  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Created once by showToast and reused, so a new status message replaces the text of the toast
   * on screen instead of queueing another toast.
   */
  private Toast statusToast = null;
  /**
   * These flags gate both the context-menu entries offered in onCreateItemContextMenu and the
   * handling in onContextItemSelected; showShareAction decides whether the share toolbar action
   * stays in the options menu.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  private boolean titleVisible = false;
  /**
   * Each run flips the elapsed-time view between visible and invisible, which makes the time blink
   * while playback is paused; startTitleBlink stops it and forces the view visible.
   */
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Null until the options menu is created, and null whenever the refresh item has been removed;
   * startRefreshAnimation falls back to startProgressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;

  private Playlist playlist;

  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
   * the lookup callbacks and error toasts rely on this.
   */
  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar and the elapsed-time text, then reschedules
   * itself one second later only while the service reports playing, so the loop ends on its own
   * after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // onStop nulls seekBar, so this check also ends the loop once the activity is stopped.
      if (audioService == null || seekBar == null) {
        return;
      }

      int pos = audioService.getCurrentPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        String s = formatTime(pos);
        setCurrentTimeText(s);
      } else {
        // A position of -1 is passed to the seek bar unchanged, while the label shows 0:00.
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Starting tint used until applyThemeColors finds a toolbar theme or receives a text color;
   * dimColor copies accentColor unless the toolbar theme supplies a dimmed variant.
   */
  private int accentColor = -536870913;
  private int dimColor = -536870913;

  /**
   * Set when the system retains state across a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;

  private int displayRotation = -1;

  /**
   * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
   * then starts it, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none. Both auto-play requests are
   * consumed by onServiceConnected or refreshTrackList, whichever first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;

  /**
   * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  /**
   * Looked up lazily by setCurrentTimeText and setTotalTimeText; startTitleBlink and the blinker
   * do nothing while timeCurrentView is still null.
   */
  private TextView timeCurrentView;
  private TextView timeTotalView;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1607016046_07b2b167c3_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Returns "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A swatch of -1 means none was found and leaves the controls background alone; the text color
   * is still passed on, where -1 makes applyThemeColors read the toolbar theme instead.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(textColor);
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
   * Sets up the music controls and the track list, restores the saved state and loads or builds the playlist.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // onStart registers its receivers through this manager, and every later onStart and onStop
    // reuses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audioplayer_1607016046_07b2b167c3_activity_title);

    // The music controls come in as a ViewStub; inflating with NO_ID keeps whatever id the
    // inflated layout declares instead of overriding it. A null stub, for example when it was
    // already inflated, skips this step.
    final ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      final View inflatedView = musicControlsStub.inflate();
      if (inflatedView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached; updatePlayPauseButtons uses the same lazy lookup, so
    // either path finds them.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    final ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    final ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    trackList = findViewById(R.id.recycler);
    // Tells the RecyclerView that content changes do not alter its own size, so an adapter refresh
    // does not force a relayout of the list itself.
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    if (themeId == -1) {
      themeId = AppInfo.getThemeId(this);
    }
    // This local copy also becomes true when a lookup was pending at save time, while the field
    // keeps only the saved dialog flag; the load below checks both.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores the deferred refresh spinner, the refresh menu flag and the expandable flag, so a
      // rotation while the manager is busy keeps the spinner and the menu.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-playing the first track happens only on a fresh launch that did not come from the
    // notification; for example a rotation, which has saved state, or a tap on the playback
    // notification leaves autoPlayFirst false.
    autoPlayFirst = (savedInstanceState == null && !fromNotification);

    // When the playlist manager is idle, this activity either asks it to load or builds the list
    // itself; when the manager is busy, its next broadcast delivers the playlist, so only the
    // flags and the spinner are set here.
    if (!Audioplayer_1607016046_07b2b167c3_PlaylistManager.isBusy(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607016046_07b2b167c3_track_types, R.array.Audioplayer_1607016046_07b2b167c3_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Asks for the saved file with a maximum age of 86400000 ms, which is 24 hours, or 0 when
        // the track info dialog was open or a lookup was pending, so the playlist shown under the
        // dialog is not swapped by a reload.
        loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
      } else {
        // Build the playlist from the app resources
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id prefix, load mode, modes and owner as expandPlaylist, so both ways of
        // building this playlist set the same fields.
        expander.idPrefix = "Audioplayer_1607016046_07b2b167c3/playlist_23";
        final Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                R.array.Audioplayer_1607016046_07b2b167c3_track_files,
                R.array.Audioplayer_1607016046_07b2b167c3_track_titles,
                R.array.Audioplayer_1607016046_07b2b167c3_track_descriptions,
                R.array.Audioplayer_1607016046_07b2b167c3_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.owner = getClass().getName();
        // refreshTrackList may start auto play at once if the service is already bound; otherwise
        // onServiceConnected handles it.
        playlist = resourceExpander.build();
        refreshTrackList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start both flags come from the resources; after recreation the restored
        // values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607016046_07b2b167c3_track_types, R.array.Audioplayer_1607016046_07b2b167c3_track_files);
      }

      if (Audioplayer_1607016046_07b2b167c3_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Routes the hardware volume keys to the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks for the accent color to be read from the toolbar theme; onToolbarSwatchReady calls
    // this again later with the swatch text color.
    applyThemeColors(-1);
  }

  /**
   * With textColor -1 the accent comes from the toolbar theme's text color when that theme
   * attribute exists; otherwise the given color is used. dimColor is the theme's dimmed form of
   * the accent and tints shuffle and repeat while they are off, and every other control found is
   * tinted with the accent.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int attrToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attrToolbarTheme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, attrToolbarTheme));
      }
    } else {
      accentColor = textColor;
    }

    dimColor = accentColor;
    int attrToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attrToolbarTheme != 0) {
      dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, attrToolbarTheme), accentColor);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTrackTitle = findViewById(R.id.track_title);
    if (currentTrackTitle != null) {
      currentTrackTitle.setTextColor(accentColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicatorH = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorH != null) {
      shuffleIndicatorH.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicatorH = findViewById(R.id.indicator_repeat);
    if (repeatIndicatorH != null) {
      repeatIndicatorH.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  /**
   * Binds to the audio service if necessary and registers the broadcast receivers.
   *
   * @see #onStop()
   */
  @Override
  public void onStart() {
    super.onStart();

    // The player type is read on every start, so a preference change made elsewhere takes effect
    // when the user returns.
    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceConnected && !serviceBindingPending) {
      serviceBindingPending = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
      // later in audioServiceConnection.onServiceConnected.
      final Intent startIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register the receivers with the LocalBroadcastManager
    if (audioServiceReceiver == null) {
      // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match, because a filter
      // must contain every category of an intent it accepts.
      final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Covers every outcome of a load, expand or save requested from this activity, including
      // errors, so the spinner and the playlist can follow the manager.
      final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // The service may not be connected yet; in that case this shows the idle state until
    // onServiceConnected calls it again.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    // Only expandable playlists are refreshed: the manager's last status decides between expanding
    // again and reloading the saved file with the 24-hour limit.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      final PlaylistStatus status = Audioplayer_1607016046_07b2b167c3_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // The track info dialog keeps its layout in trackInfoView so onPrepareDialog can fill it
      // each time; both listeners attached here clear showingTrackInfo, so a recreated activity
      // does not reopen the dialog.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .b();
      // Cancelling the waiting dialog cancels the running lookup and removes the dialog, so the
      // next showDialog(3) builds it again and its onPrepareDialog starts a fresh lookup.
      case 3: // Show a waiting dialog for the current list item
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Nothing is filled while no info is meant to be shown or the layout has not been inflated.
      if (!showingTrackInfo) {
        return;
      }
      if (trackInfoView == null) {
        return;
      }

      // Title
      TextView title = trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        // An empty or missing title falls back to the track_has_no_title string.
        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
      }

      // Each optional section (artist, album, year, stream stats, description) has a heading, a
      // divider line and a text view, all shown only when the text is non-empty and all hidden
      // otherwise.
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistView = trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistView != null) {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistView != null) {
          artistView.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumView = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumView != null) {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumView != null) {
          albumView.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearView = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearView != null) {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearView != null) {
          yearView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastView != null) {
          shoutcastView.setText(trackInfoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          descriptionView.setText(trackInfoDescription);
          descriptionView.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after the dialog is laid out; scrolling before layout
          // would have no content height to scroll into. trackInfoScrollY is 0 for a new lookup
          // and the saved offset after recreation.
          final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
          if (scroller != null) {
            scroller.post(new Runnable() {
              @Override
              public void run() {
                scroller.scrollTo(0, trackInfoScrollY);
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
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Runs on every showDialog(3) and starts the request for pendingTrackInfoItem; without an
      // item it only removes the dialog and posts an error toast.
      final AudioItem item = pendingTrackInfoItem;
      if (item == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audioplayer_1607016046_07b2b167c3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                      .show();
            }
          });
        }
        return;
      }

      // A live stream is queried over the network unless its URI equals lastBadHtml, in which case
      // the dialog opens at once with empty stats.
      if (item.type.isLiveStream()) {
        if (isDifferentFromLastHtml(item.uri)) {
          pendingTrackInfoItem = item;
          // The task's callback goes to showTrackInfo, which clears the task fields and posts the
          // dialog switch to the main thread.
          final TrackInfoTask.InfoObtained infoObtainedListener = new TrackInfoTask.InfoObtained() {
            @Override
            public void onInfoObtained(final String html, final StreamStats stats) {
              showTrackInfo(item, stats);
            }
          };
          final StreamInfoTask streamInfoTask = new StreamInfoTask(infoObtainedListener);
          trackInfoTask = streamInfoTask;
          streamInfoTask.execute(item.uri);
        } else {
          showTrackInfo(item, StreamStats.empty());
        }
      } else {
        pendingTrackInfoItem = item;
        final TrackInfoTask.InfoObtained infoObtainedListener = new TrackInfoTask.InfoObtained() {
          @Override
          public void onInfoObtained(final String meta, final StreamStats stats) {
            showTrackInfo(item, stats);
          }
        };
        // Assets are opened from the package assets, prefixed by the playlist folder when one is
        // set; for example the URI "a.mp3" with folder "music" opens "music/a.mp3".
        if (item.isAsset()) {
          final AssetInfoTask assetInfoTask = new AssetInfoTask(infoObtainedListener);
          trackInfoTask = assetInfoTask;
          try {
            String fromUri = item.uri;
            String directory = playlist.folder;
            if (directory != null && !"".equals(directory)) {
              fromUri = directory + "/" + fromUri;
            }
            AssetFileDescriptor fileDescriptor = getAssets().openFd(fromUri);
            assetInfoTask.execute(fileDescriptor);
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  Toast.makeText(Audioplayer_1607016046_07b2b167c3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        } else {
          // Items that are neither live streams nor assets have their metadata read from their URI
          // by FileMetadataTask.
          final FileMetadataTask fileMetadataTask = new FileMetadataTask(infoObtainedListener);
          trackInfoTask = fileMetadataTask;
          fileMetadataTask.execute(item.uri);
        }
      }
    }
  }

  /**
   * @see #onPause()
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Clears the task fields at once so a later cancel or onDestroy sees no running lookup, then
   * posts the UI work through handler so it runs on the main thread whichever thread the task
   * calls from.
   */
  private void showTrackInfo(final AudioItem item, final StreamStats stats) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          final String n = System.getProperty("line.separator");

          // The comparison with StreamStats.empty() is by reference; in that case and for null,
          // only the item title is used.
          if (stats == null || stats == StreamStats.empty()) {
            trackInfoTitle = item.title;
          } else {
            // With stats, a non-empty song title is appended after a blank line; for example item
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + n + n + stats.getSongTitle() : item.title;
          }

          if (stats == null || stats == StreamStats.empty()) {
            trackInfoShoutcast = "";
          } else {
            // Builds five lines: online or offline from a non-zero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            String tempStatus = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + n
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + n
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + n
                    + getString(R.string.metadata_bitrate, stats.bitrate);
            trackInfoShoutcast = tempStatus;
          }

          // These lookups fill no artist, album or year, so those sections are emptied and hidden
          // by onPrepareDialog; the scroll offset is reset for the new content.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Saves the list scroll position and the playlist state.
   *
   * @see #onStop()
   */
  @Override
  public void onPause() {
    super.onPause();

    // Stores the first fully visible row together with the playlist's playback state and current
    // index, so refreshTrackList can scroll back there.
    saveScrollPosition();

    retainingInstance = false;
  }

  /**
   * Saves an expandable playlist, unbinds from the audio service and unregisters the broadcast receivers.
   *
   * @see #onStart()
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager is already saving, so a save is not queued twice.
    if (playlistExpandable && !Audioplayer_1607016046_07b2b167c3_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding happens whenever a bind was made, connected or not; both flags are reset so
    // onStart binds again.
    if (serviceConnected || serviceBindingPending) {
      unbindService(audioServiceConnection);
      serviceConnected = false;
      serviceBindingPending = false;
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

    // Dropping these views makes setTrackTitle and updatePlaybackUi look them up again after the
    // next start, and ends progressUpdater at its null check.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels a pending track info request and drops the audio service.
   *
   * @see #onCreate(android.os.Bundle)
   */
  @Override
  public void onDestroy() {
    // Cancelling here keeps a finishing lookup from posting a dialog to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves the track info state, the refresh state and the status text.
   *
   * @param savedInstanceState Bundle the state is written to.
   */
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is written only when a lookup is running; onCreate then treats the dialog
    // as showing.
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing, otherwise the
    // stored offset is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause clears the
   * mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * With the menu item present it is handed to MenuItemCompat at once and the deferred flag is
   * cleared; otherwise the flag asks onCreateOptionsMenu to do this once the menu exists.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.b(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.a(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a menu created later does not restart the
    // spinner.
    startProgressWhenReady = false;
  }

  @SuppressWarnings("deprecate")
  private void updatePlaybackUi() {
    // The seek bar is looked up on every call because onStop nulls it; without one in the layout
    // nothing is updated.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // With no service, or a service playing another playlist, this shows the idle state: disabled
    // seek bar, 0:00 times, play button and the no_track title, then redraws the rows.
    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      startTitleBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);
    // With a loaded track the seek bar range becomes the duration in milliseconds; the title is
    // taken from the service only when the title view was reset or the status is missing or
    // no_track, so an error message stays visible.
    if (audioService.hasTrack()) {
      int dur = audioService.getDuration();
      seekBar.setMax(dur);
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getTrackTitle();
        setTrackTitle(title);
      }
      int pos = audioService.getCurrentPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        String s = formatTime(pos);
        setCurrentTimeText(s);
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      dur = audioService.getDuration();
      String sdur;
      // A duration of -1 means unknown and is shown as 0:00.
      if (dur != -1) {
        sdur =  formatTime(dur);
      } else {
        sdur = "0:00";
      }
      setTotalTimeText(sdur);
      // Starts the once-a-second refresh only while playing.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // A user drag seeks only when the service plays this playlist; otherwise only the time label
    // follows the thumb.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }
          final String s = formatTime(progress);
          setCurrentTimeText(s);
        }
      }
      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) { }
      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) { }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Shows exactly one of play and pause: pause only when playing is true and the service holds
   * this playlist; for example playing=true while the service plays another activity's list still
   * shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    final boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder carries a reference to the service, read once here and kept in audioService
      // until onDestroy.
      ServiceBinder binder = (ServiceBinder) rawBinder;
      audioService = (AudioService) binder.service.get();
      serviceConnected = true;

      updatePlaybackUi();

      // A service already paused on this playlist starts the blinking elapsed time, as the Paused
      // broadcast does.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // If the service has no playlist or an empty one, it adopts ours with the retry count reset
      // and resume turned off; if it already holds the same playlist, ours is replaced by the
      // service's instance so both share the current index and state, and the adapter is pointed
      // at it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
        } else {
          boolean loadSuccessful = playlist.isSamePlaylist(servicePlaylist);
          if (loadSuccessful) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // The requested track, or track 0 for a fresh launch, plays only when the service is
        // stopped or is paused on a different list; either way the request is consumed. For
        // example autoPlayTrack 3 while the service is paused on this same list plays nothing and
        // resets it to -1.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          autoPlayFirst = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // audioService is kept, and serviceBindingPending stays set, so onStop still unbinds.
      serviceConnected = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // Once bound, the cache service is pointed at the shared cache file and at this activity's
      // own cache file.
      ServiceBinder binder = (ServiceBinder) rawBinder;
      audioCacheService = (AudioCacheService) binder.service.get();
      cacheServiceBound = true;

      audioCacheService.setSharedCacheFile("audio_cache.dat");

      audioCacheService.setCacheFile("Audioplayer_1607016046_07b2b167c3_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      pendingCacheTask = null;
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles clicks on the music control views.
   *
   * @param v View that was clicked.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onClick(final View v) {
    // Only the control views of the music bar reach this method; ids other than those listed fall
    // through without effect.
    if (v == null) {
      return;
    }
    final int id = v.getId();

    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }
      // Play gives the service this playlist and starts it with the play action at the playlist's
      // current index, or index 0 without a playlist.
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
      startService(startIntent);
      final String event = getAnalyticsEventName();
      final String label = getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }
      final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(pauseIntent);
    } else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }
      final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(stopIntent);
    } else if (id == R.id.prev) {
      // When the service plays this playlist the service moves to the previous track; otherwise
      // only the local cursor moves and the rows are redrawn to show the new current index,
      // without starting playback.
      if (isPlayingThisPlaylist()) {
        final Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(startIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        final Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(startIntent);
      } else if (playlist != null) {
        // Moves the local cursor with the MANUAL reason, as a user-driven skip, since no service
        // is playing this list.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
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
      }
    }
  }

  /**
   * Creates the options menu from the audio_list_options_menu.xml file.
   *
   * @param menu Menu that was supplied.
   * @return True to display the menu, false otherwise.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With the share action enabled the item is always shown in the toolbar with the share icon;
    // otherwise it is removed from the menu.
    if (showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes; for example repeat mode ONE_TRACK
    // checks repeat_mode_single, and an unexpected mode falls back to repeat_mode_off.
    SubMenu submenu;
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      submenu = menuItem.getSubMenu();
      if (submenu != null) {
        menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      submenu = menuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId;
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            repeatItemId = R.id.repeat_mode_off;
        }
        menuItem = submenu.findItem(repeatItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles an item selected from the context menu of a track.
   *
   * @param menuItem MenuItem that was clicked.
   * @return True if processed, false otherwise.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    // onCreateItemContextMenu adds entries with the action as the group id and the playlist
    // position as the item id, so the position is read from the item id here; -1 is left to the
    // superclass.
    final int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    final int itemId = menuItem.getGroupId();
    boolean isSet = true;
    Intent setAsDefaultRingtoneIntent = null;
    switch (itemId) {
      // Cases 1 to 3 go straight to the storage permission step when system settings may be
      // written; otherwise the user is first sent to the write-settings screen.
      case 1: // Set as default ringtone option
        if (!showRingtoneOption) {
          break;
        }

        if (canWriteSettings()) {
          setSoundWithPermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
        break;
      case 2: // Set as default notification sound option
        if (!showNotificationOption) {
          break;
        }

        if (canWriteSettings()) {
          setSoundWithPermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
        break;
      case 3: // Set as default alarm sound option
        if (!showAlarmOption) {
          break;
        }

        if (canWriteSettings()) {
          setSoundWithPermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
        break;
      case 4: // Share now playing
        if (!showShareOption) {
          break;
        }

        // Shares a plain-text "listening to" line for the selected item, with a line naming the
        // app when the built text is empty.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            String nowPlayingText = buildNowPlayingText(selectedItem);
            if (nowPlayingText.length() == 0) {
              String appName = AppInfo.getAppName(this, themeId);
              nowPlayingText = getString(R.string.listening_to, appName);
            }
            setAsDefaultRingtoneIntent = new Intent(Intent.ACTION_SEND);
            setAsDefaultRingtoneIntent.setType("text/plain");
            setAsDefaultRingtoneIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (setAsDefaultRingtoneIntent != null) {
          startActivity(setAsDefaultRingtoneIntent);
        }
        break;
      // The item is remembered and the waiting dialog shown; its onPrepareDialog starts the
      // lookup.
      case 6: // Get track info
        if (playlist != null) {
          final AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingTrackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      // Only remote items that are not live streams can be downloaded; the other cases leave the
      // menu action without effect.
      case 11: // Download and play when done
        if (playlist == null) {
          break;
        }

        final AudioItem pdfTrackItem = playlist.getItem(position);
        if (pdfTrackItem == null) {
          break;
        }

        if (!pdfTrackItem.isRemote()) {
          break;
        }

        if (pdfTrackItem.type.isLiveStream()) {
          break;
        }

        // A fresh request code per PendingIntent keeps each one distinct; with flags 0, an equal
        // intent under a reused code would return the earlier PendingIntent carrying its old
        // extras.
        int pendingDownloadRequestCode = DownloadRequestCodes.next();

        Playlist trackItemPlaylist = playlist;
        String trackItemTitle = pdfTrackItem.title;

        // The play intent names the position, this playlist's id and the manager prefix, and
        // carries a pending load of the saved playlist JSON, so the audio service has what it
        // needs to play this track when it receives the intent.
        final Intent pdfPlayIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
        pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
        pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);

        if (trackItemPlaylist != null) {
          pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", trackItemPlaylist.id);
        }

        pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607016046_07b2b167c3_PlaylistManager.getPrefix());

        if (trackItemTitle != null && !trackItemTitle.isEmpty()) {
          pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", trackItemTitle);
        }

        final Intent pdfpPlaylistLoadIntent = Audioplayer_1607016046_07b2b167c3_PlaylistManager.createLoadIntent(this, "Audioplayer_1607016046_07b2b167c3_playlist.json");
        pdfPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, DownloadRequestCodes.next(), pdfpPlaylistLoadIntent, 0));

        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingDownloadRequestCode, pdfPlayIntent, 0);
        if (autoPlayIntent != null) {
          // The autoplay intent goes to the cache service directly when it is bound, or through a
          // DOWNLOAD intent with the AUTOPLAY extras when it is not.
          if (audioCacheService != null) {
            audioCacheService.download(pdfTrackItem.uri, false, true, autoPlayIntent);
          } else {
            final Intent downloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", pdfTrackItem.uri);
            downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", autoPlayIntent);
            startService(downloadIntent);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      // Background download: same eligibility as case 11, but the request carries AUTOPLAY false
      // and no intent to fire.
      case 12: // Background download
        if (playlist == null) {
          break;
        }

        final AudioItem bgTrackItem = playlist.getItem(position);
        if (bgTrackItem == null) {
          break;
        }

        if (!bgTrackItem.isRemote()) {
          break;
        }

        if (bgTrackItem.type.isLiveStream()) {
          break;
        }

        Intent bgDownloadIntent = null;
        if (audioCacheService == null) {
          bgDownloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          bgDownloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", bgTrackItem.uri);
          bgDownloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
        } else {
          audioCacheService.startDownload(bgTrackItem.uri);
        }

        if (bgDownloadIntent != null) {
          startService(bgDownloadIntent);
        }
        break;
      // Cancelling needs the bound cache service; without it the action does nothing.
      case 13: // Cancel download
        if (playlist == null || audioCacheService == null) {
          break;
        }

        final AudioItem bgcTrackItem = playlist.getItem(position);
        if (bgcTrackItem == null) {
          break;
        }

        audioCacheService.cancelDownload(bgcTrackItem.uri);
        break;
      case 14: // Audio stream play
      case 15: // Audio asset play
        playTrackAt(position);
        final String event = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();
        break;
      // Pauses only when the service holds this playlist and the position is its current track;
      // for example pausing row 2 while row 5 plays does nothing.
      case 16: // Pause audio (stream or asset)
        if (audioService == null || playlist == null) {
          break;
        }

        boolean isMatchingAssetPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (isMatchingAssetPlaylist) {
          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
          final Intent sosPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(sosPauseIntent);
        }
        break;
      case 17: // Stop audio (stream or asset)
        if (audioService == null || playlist == null) {
          break;
        }

        final boolean isMatchingAssetPlaylist2 = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
        if (isMatchingAssetPlaylist2) {
          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
          final Intent sosStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(sosStopIntent);
        }
        break;
      // The current track is sought to 0 and its saved cache position reset; another track only
      // has its cache position reset, which needs the bound cache service. Either change redraws
      // the rows.
      case 18: // Restart track from the beginning
        if (audioService == null || playlist == null) {
          break;
        }

        boolean deleteRequired = false;
        boolean isMatchingAssetPlaylist3 = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
        if (isMatchingAssetPlaylist3) {
          deleteRequired = true;

          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getUri(position), 0);
          }
        } else if (audioCacheService != null) {
          deleteRequired = true;
          audioCacheService.setPosition(playlist.getUri(position), 0);
        }

        if (deleteRequired) {
          final RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached copy, through the bound service or with a DELETE intent when it is not
      // bound.
      case 19: // Delete downloaded file
        if (playlist == null) {
          break;
        }

        final AudioItem deleteTrackItem = playlist.getItem(position);
        if (deleteTrackItem == null) {
          break;
        }

        if (audioCacheService == null) {
          final Intent deleteIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", deleteTrackItem.uri);
          startService(deleteIntent);
        } else {
          audioCacheService.deleteDownload(deleteTrackItem.uri);
        }
        break;
      // Unknown groups are left to the superclass.
      default:
        isSet = false;
        break;
    }
    if (isSet) {
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Handles an option selected from the options menu.
   *
   * @param menuItem MenuItem that was clicked.
   * @return True if processed, false otherwise.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    boolean isSet = true;

    //noinspection SimplifiableIfStatement
    switch (menuItem.getItemId()) {
      // The scroll position is saved first so the rebuilt list returns to it; the expansion
      // reports back through PLAYLIST_EXPANDED.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        final String event = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_off:
        // The shuffle entries apply the mode but report false, so the superclass also sees the
        // selection.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isSet = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isSet = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat changes need a playlist; without one the selection is passed to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          isSet = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          isSet = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          isSet = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.share:
        String nowPlayingText = "";
        // With a loaded track the text is "listening to" the service's title, skipped when it is
        // no_track, and a URL item appends its URI after a space; without a service track the
        // playlist's current item is described instead.
        if (audioService != null && audioService.hasTrack()) {
          String currentTrack = audioService.getTrackTitle();
          if (currentTrack != null && currentTrack.length() > 0) {
            if (!currentTrack.equals(getString(R.string.no_track))) {
              nowPlayingText = getString(R.string.listening_to, currentTrack);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem selectedItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(selectedItem);
        }
        // When nothing could be described, the text falls back to "listening to" the app name.
        if (nowPlayingText.length() == 0) {
          String appName = AppInfo.getAppName(Audioplayer_1607016046_07b2b167c3.this, themeId);
          nowPlayingText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        break;
      default:
        isSet = false;
        break;
    }
    return isSet || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Remembers the request, then offers the system write-settings screen for this package; its
   * result arrives in onActivityResult as request 50, and declining or cancelling clears the
   * request.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    pendingPermissionType = type;
    pendingPermissionItemId = position;

    final String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri packageUri = Uri.parse("package:com.ixlerel.dev291430.app640530");
            intent.setData(packageUri);
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }

  /**
   * Second step, after settings may be written: without storage permission it shows the rationale
   * or asks directly, using the sound type 1 to 3 as request code so onRequestPermissionsResult
   * knows which sound to set; with permission it sets the sound at once and clears the request.
   */
  private void setSoundWithPermission(final int type, final int position) {
    pendingPermissionType = type;
    pendingPermissionItemId = position;

    int writePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (writePermissionStatus != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(Audioplayer_1607016046_07b2b167c3.this, permissions, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      switch (type) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionItemId = -1;
    }
  }

  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).b(message)
            .a(clickListener).b(clickListener)
            .setOnCancelListener(cancelListener)
            .b().show();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request codes 1 to 3 are the sound types from setSoundWithPermission; an empty result array
    // counts as denied, and the pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingPermissionItemId = -1;
  }

  /**
   * Continues setting a sound once the Write Settings permission screen returns with the permission granted.
   *
   * @param requestCode Only 50 (the Write Settings request) is checked.
   * @param resultCode Unchecked.
   * @param intent Unchecked.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Re-enters setSoundWithPermission, which now goes on to the storage permission step.
          if (pendingPermissionType != -1 && pendingPermissionItemId != -1) {
            setSoundWithPermission(pendingPermissionType, pendingPermissionItemId);
          }
        } else {
          pendingPermissionType = -1;
          pendingPermissionItemId = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  private boolean canWriteSettings() {
    // Below Android M no runtime grant exists for writing system settings, so this is true there.
    return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
    // without a phone radio, hides the ringtone entry and refuses ringtones.
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return true;
    }
    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid item, not a live stream,
   * telephony for ringtones; then SetRingtoneService receives the item, the playlist folder and
   * the RingtoneManager type, and reports back to SetRingtoneReceiver.
   */
  private void setAsSound(final int position, final int type) {
    // If external storage is available...
    if (isExternalStorageMounted()) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; the callers pass only those
   * three.
   */
  private String getSoundTypeName(final int type) {
    int id;
    //noinspection SwitchIntDef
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

  /**
   * Builds "title (album, artist, year)" from the parts present, wraps it in the listening_to
   * string, and uses the URI when there is no title; for example title "T", album "A", year "1999"
   * gives "T (A, 1999)", and artist "B" alone gives "T (B)".
   */
  private String buildNowPlayingText(final AudioItem item) {
    String description = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String itemAlbum = item.album;
        String itemArtist = item.artist;
        String itemYear = item.year;
        boolean hasItemAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasItemArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasItemYear = itemYear != null && itemYear.length() > 0;
        if (hasItemAlbum || hasItemArtist || hasItemYear) {
          description = item.title + " (";
          if (hasItemAlbum) {
            description += itemAlbum;
            if (hasItemArtist) {
              description += ", " + itemArtist;
            }
            if (hasItemYear) {
              description += ", " + itemYear;
            }
          } else if (hasItemArtist) {
            description += itemArtist;
            if (hasItemYear) {
              description += ", " + itemYear;
            }
          } else {
            if (hasItemYear) {
              description += itemYear;
            }
          }
          description += ")";
        } else {
          description = item.title;
        }
        // URL items append their URI after a space.
        if (item.isUrl()) {
          description += description.length() > 0 ? " " : "";
          description += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        description = item.uri;
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * This class provides the receiver for any of the audio service broadcast messages.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * This method receives the broadcast messages.
     *
     * @param context Application context (unchecked).
     * @param intent Intent identifying which broadcast message (checked).
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Broadcasts are ignored unless the service holds this playlist, so another list's playback
      // does not change these controls.
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
        final String playbackState = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
        final int player = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for any other string.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (state) {
          // While preparing, the pause button is shown early and the position reset, so the
          // controls respond before audio starts.
          case Preparing:
            if (audioService != null) {
              final String title = audioService.getTrackTitle();
              setTrackTitle(title);
            }

            updatePlayPauseButtons(true);

            startTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();

            updatePlayPauseButtons(true);

            startTitleBlink();
            break;
          // After a stop the position is reset and the title blanked, unless it already shows
          // no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            startTitleBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Paused starts the blinking elapsed time; every other state stops it through
          // startTitleBlink.
          case Paused:
            updatePlayPauseButtons(false);

            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
        }
        // The rows are redrawn after every state change so the list reflects the new playback
        // state.
        final RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          String s = formatTime(pos);
          setCurrentTimeText(s);
        }
      } else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while stopped, a new text is blanked if a real status is
        // already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * This class provides the receiver for the audio cache service broadcast messages.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * This method receives the broadcast messages.
     *
     * @param context Application context (unchecked).
     * @param intent Intent identifying which broadcast message (unchecked).
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * This class provides the receiver for the set ringtone service broadcast messages.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * This method receives the broadcast messages.
     *
     * @param context Application context (unchecked).
     * @param intent Intent identifying which broadcast message (checked).
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Sound was set successfully
      } else if ("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action)) {
        // Error during set ringtone
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist becomes this activity's
   * list and is handed to the service, a missing saved file starts an expansion, and an expansion
   * error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Load succeeded
        boolean isPlayingThisPlaylist =
                (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the swap, so the new playlist keeps the user's shuffle and
        // repeat choices.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1607016046_07b2b167c3_PlaylistManager.getPlaylist();
        if (playlist != null) {
          Audioplayer_1607016046_07b2b167c3.this.playlist = playlist;
          Audioplayer_1607016046_07b2b167c3.this.playlist.repeatMode = repeatMode;
          Audioplayer_1607016046_07b2b167c3.this.playlist.shuffleMode = shuffleMode;
          setPlaylistServiceState(Audioplayer_1607016046_07b2b167c3.this.playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved back through the manager after the current modes are
          // applied.
          savePlaylist();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(Audioplayer_1607016046_07b2b167c3.this.playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist is available, the list is built by expansion instead.
        expandPlaylist();
      } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, but without a save, since expandPlaylist already asks the
        // manager to save after expanding, and the spinner is stopped.
        boolean isPlayingThisPlaylist =
                (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1607016046_07b2b167c3_PlaylistManager.getPlaylist();
        if (playlist != null) {
          Audioplayer_1607016046_07b2b167c3.this.playlist = playlist;
          Audioplayer_1607016046_07b2b167c3.this.playlist.repeatMode = repeatMode;
          Audioplayer_1607016046_07b2b167c3.this.playlist.shuffleMode = shuffleMode;
          setPlaylistServiceState(Audioplayer_1607016046_07b2b167c3.this.playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(Audioplayer_1607016046_07b2b167c3.this.playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING has handling, which stops the spinner; other statuses are
          // ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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
   * Hands the new playlist to the audio service, keeping the current track when the service plays the same list.
   */
  private void setPlaylistServiceState(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.refreshState();
        // The callers assign the new list to the playlist field before calling, so this compares
        // the service's list with it; a service list that does not match and is not the same
        // playlist is kept, and the new list is not handed over.
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is kept while it still points at the service's current
          // item; otherwise the item is searched in the new list, first as the same item and then
          // by URI, so a track that moved from position 3 to 5 stays current at 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * The local list is shuffled, and the service list is shuffled only when its order differs from
   * ours, which avoids shuffling a shared instance twice. The mode is stored with commit, which
   * writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ?
        audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    // Only the indicator is changed here; the options menu checks its entries from getShuffleMode
    // in onPrepareOptionsMenu.
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service and the local list, the indicator follows, and the choice is
   * stored with commit.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sequential and unexpected modes are tinted with the dimmed color, shuffle with the accent.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) {
      return;
    }

    int color = dimColor;
    switch (mode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    }
    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * OFF is tinted dim with the repeat icon, ALL_TRACKS takes the accent with the repeat icon, and
   * ONE_TRACK takes the accent with the repeat-one icon; the final filter sets the tint for each
   * mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) {
      return;
    }

    int color = dimColor;
    switch (mode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int attrColorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        repeatIndicator.setColorFilter(attrColorPrimary);
        color = accentColor;
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    }
    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * A null URI is never different; for example with lastBadHtml null, "x" counts as different.
   */
  private boolean isDifferentFromLastHtml(final String item) {
    return item != null && !item.equals(lastBadHtml);
  }

  /**
   * Background pass over the playlist that reconciles cache entries with the files on disk and
   * with the service's playback, and returns whether any entry changed so onPostExecute can redraw
   * the rows.
   */
  final class CacheSyncTask extends AsyncTask<Audioplayer_1607016046_07b2b167c3, Integer, Boolean> {
    Audioplayer_1607016046_07b2b167c3 activity;

    @Override
    protected Boolean doInBackground(Audioplayer_1607016046_07b2b167c3... params) {
      boolean cachesChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadEnabled = CacheSettings.isDownloadEnabled();

        if (activity.audioService != null) {
          Playlist servicePlaylist = activity.audioService.getPlaylist();
          // With a service, the current item is matched only when the service holds this playlist;
          // otherwise the empty item is used for the comparisons.
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
          AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();

          for (int i = 0; i < itemCount; i++) {
            if (this.isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String location = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if (activity.audioCacheService.contains(location)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
              boolean removeCacheEntry = false;
              // An entry marked cached loses the mark when caching is off, its file name is empty
              // or its file is missing; a DOWNLOADED entry becomes cached when its file exists and
              // returns to NONE otherwise.
              if (cacheItem.cached) {
                boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0 && (new File(
                        activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                if (!isCached) {
                  activity.audioCacheService.setCached(location, false);
                  removeCacheEntry = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isCached = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(
                        activity.audioCacheService.getCachePath(cacheItem.fileName)))
                        .exists();
                if (isCached) {
                  activity.audioCacheService.setCached(location, true);
                } else {
                  activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                }
                removeCacheEntry = true;
              }
              if (removeCacheEntry) {
                cachesChanged = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued entries start downloading when downloads are enabled and the item is remote
              // and not live; PLAYING or STREAMING entries that are not the current track of this
              // playlist become STOPPED.
              if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  activity.audioCacheService.startDownload(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isPlayingThisPlaylist || !isCurrentItem) {
                  activity.audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                  cachesChanged = true;
                }
              }
            }

            // The current track's entry follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; any other state leaves the entry unchanged.
            if (isPlayingThisPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
              } else {
                continue;
              }
              cachesChanged = true;
            }
          }
        } else {
          // Without a service only the file checks run; playback states are left alone.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; i++) {
            if (this.isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String location = item.uri;
            if (activity.audioCacheService.contains(location)) {
              boolean removeCacheEntry = false;
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
              if (cacheItem.cached) {
                boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0 && (new File(
                        activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                if (!isCached) {
                  activity.audioCacheService.setCached(location, false);
                  removeCacheEntry = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isCached = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(
                        activity.audioCacheService.getCachePath(cacheItem.fileName)))
                        .exists();
                if (isCached) {
                  activity.audioCacheService.setCached(location, true);
                } else {
                  activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                }
                removeCacheEntry = true;
              }
              if (removeCacheEntry) {
                cachesChanged = true;
              }
            }
          }
        }
      }

      return (Boolean) cachesChanged;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Rows are redrawn only for an uncancelled pass that changed something.
      if (!isCancelled() && result && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * The playlist is handed to the manager before the SAVE intent starts it, so the manager has it
   * when the intent arrives.
   */
  private void savePlaylist() {
    final Intent saveIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.action.SAVE", null, this,
            Audioplayer_1607016046_07b2b167c3_PlaylistManager.class);
    saveIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016046_07b2b167c3_playlist.json");
    Audioplayer_1607016046_07b2b167c3_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * maxAgeInMillis bounds how old the saved file may be for this load; onCreate and onRestart pass
   * 24 hours or 0.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    final Intent loadIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.action.LOAD", null, this,
            Audioplayer_1607016046_07b2b167c3_PlaylistManager.class);
    loadIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016046_07b2b167c3_playlist.json");
    loadIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(loadIntent);
  }

  /**
   * A freshly built playlist with the current modes is placed in the manager, and the resource
   * array ids let it expand the tracks and save the result to the JSON file; completion arrives as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016046_07b2b167c3.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audioplayer_1607016046_07b2b167c3_PlaylistManager.class);

    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.idPrefix = "Audioplayer_1607016046_07b2b167c3/playlist_23";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();
    Audioplayer_1607016046_07b2b167c3_PlaylistManager.setPlaylist(expander.build());

    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607016046_07b2b167c3_track_files);
    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607016046_07b2b167c3_track_titles);
    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607016046_07b2b167c3_track_descriptions);
    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607016046_07b2b167c3_track_types);
    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016046_07b2b167c3_playlist.json");
    expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and swaps the playlist afterwards, restores the saved scroll
   * position, then handles a pending auto-play the same way onServiceConnected does, when the
   * service is already bound.
   */
  private void refreshTrackList() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_audioplayer_1607016046_07b2b167c3));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      boolean sameList = false;
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        sameList = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        Playlist servicePlaylist = audioService.getPlaylist();
        sameList = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
      } else {
        // With no auto-play request there is nothing left to consume.
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * The list index, current track and player state are kept in this activity's own preferences;
   * the repeat and shuffle modes live in the PREFS_NAME file.
   */
  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";

  private static final String PREFS_NAME = "com.ixlerel.dev291430.app640530.AudioActivity";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

  /**
   * The saved lookup falls back to OFF whenever preferences exist, so the playlist, service and
   * OFF fallbacks here apply only when getAppPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode: saved value first, which falls back to SEQUENTIAL, then the
   * playlist, the service, and SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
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

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      // The stored name must match a RepeatMode constant; valueOf throws otherwise.
      String saved = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(saved);
    }
    return result;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      String saved = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(saved);
    }
    return result;
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to the top row when nothing was saved.
      int index = prefs.getInt(LIST_INDEX_KEY, 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveScrollPosition() {
    if (trackLayoutManager != null) {
      int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private static String formatTime(int ms) {
    return TimeFormatter.format(ms);
  }

  private boolean isPlayingThisPlaylist() {
    // Checks only that the service holds the same playlist, not its playback state, so paused or
    // stopped playback also counts.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * This method sets the name of the track title.
   *
   * @param trackTitle Name of track.
   */
  private void setTrackTitle(String trackTitle) {
    // statusText is updated even when no title view exists, so later checks and the saved state
    // still see the latest text.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Stops the blinking of the current time and shows it.
   */
  private void startTitleBlink() {
    // Does nothing until setCurrentTimeText has looked up the elapsed-time view.
    if (titleBlinker != null && timeCurrentView != null) {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the current position text.
   *
   * @param position Formatted time.
   */
  private void setCurrentTimeText(String position) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(position);
    }
  }

  /**
   * Sets the total duration text.
   *
   * @param position Formatted time.
   */
  private void setTotalTimeText(String position) {
    if (timeTotalView == null) {
      timeTotalView = findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(position);
    }
  }

  /**
   * This method shows a string to the user in a Toast popup message to the user. It is used to show status.
   *
   * @param status Status message to be shown.
   */
  private void showToast(final String status) {
    // Empty messages are ignored; the reused toast shows the new text.
    if (status == null || status.length() <= 0) {
      return;
    }

    if (statusToast == null) {
      statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (statusToast != null) {
      statusToast.setText(status);
      statusToast.show();
    }
  }

  /**
   * Plays the track that was clicked in the list.
   *
   * @param pos Position in the list of items, counting from 0.
   */
  @Override
  public void onItemClick(int pos) {
    // Negative positions are ignored.
    if (pos < 0) {
      return;
    }

    playTrackAt(pos);

    final String event = getAnalyticsEventName();
    final String label = getActivityTitleForAnalytics();
  }

  private void playTrackAt(int position) {
    if (playlist != null) {
      // The current index is set first, so the playlist handed to the service already points at
      // the chosen track.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    // Without the service only the local index moves; the track comes from the adapter, and a null
    // item starts nothing.
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setResumePlayback(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
      startService(startIntent);

      // The title view is dropped so the next title update looks it up again; an unconnected
      // service is bound again, and a connected one refreshes the controls at once.
      trackTitleView = null;
      if (!serviceConnected) {
        serviceBindingPending = true;
        bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout used in onCreate.
    final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  /*
   *  Builds the context menu for a track in the list.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, int position) {
    // Each entry uses the action as its group id and the position as its item id, which
    // onContextItemSelected decodes; track info is offered only for an existing item, and the
    // ringtone entry also needs telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareOption) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
}
