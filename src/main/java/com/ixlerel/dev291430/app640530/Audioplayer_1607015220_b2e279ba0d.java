/*
 * Drives a playlist screen with a track list, transport buttons, seek bar and time labels. User
 * actions go to a bound AudioService as start intents, and the screen mirrors that service's state
 * from local broadcasts. The playlist comes straight from resource arrays in onCreate, or, when
 * those arrays need expanding, from the playlist manager service, whose load, expand and error
 * broadcasts are merged into currentPlaylist and handed to AudioService. onStart binds
 * AudioService and registers three receivers; onStop saves the playlist, unbinds and unregisters
 * them, so broadcasts reach this screen only between those calls. Context menu actions set sounds
 * through a permission flow, share, show a track info dialog fed by background tasks, and manage
 * cached downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audioplayer_1607015220_b2e279ba0d extends AndromoActivity
                                           implements View.OnClickListener,
                                                      PlaylistAdapter.OnTrackSelectedListener,
                                                      PlaylistAdapter.OnItemContextMenuListener
{
  private static boolean initialized = true;
  /**
   * Shared by every instance of this screen and consulted only by isParentReachable.
   */
  private static AndromoActivity.NavigationRules navigationRules = new AndromoActivity.NavigationRules();
  /**
   * -1 means the app id has not been looked up yet; onCreate fills it from AppTitles, and the
   * share paths use it to build the fallback "listening to" text from the app title.
   */
  int appIndex = -1;
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored with the instance state. Several places compare it with the no_track string to decide
   * whether a real title is already showing before they overwrite it.
   */
  private String statusText;
  /**
   * Holds the context menu group (1, 2 or 3) while a permission request or rationale dialog is in
   * flight, so the callbacks know which sound type was asked for; -1 means no request is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist position paired with pendingRequestCode; both are reset to -1 together on every
   * outcome of the permission flows.
   */
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast object is reused by showToast, so quick repeated mode changes replace the text on
   * the same toast instead of queueing new ones.
   */
  private Toast toast = null;
  /**
   * Starting value only; applyColors, called at the end of onCreate, replaces it with a
   * theme-derived color when the toolbar theme resolves.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * True between onServiceConnected and unbinding in onStop; playTrack uses it to decide whether
   * it must bind again.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called so a second onStart before the connection arrives does
   * not bind twice; onStop clears it together with serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * These feature switches gate both which context menu entries are added and whether the matching
   * group handlers do anything.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;
  /**
   * Toggled by blinkRunnable on each run; the label is shown when this is true and hidden when
   * false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built the activity;
   * showTrackInfo relies on it to touch dialogs from task callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of onServiceConnected
   * or refreshList first sees both a service and a playlist plays it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager broadcastManager;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Layout of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of the track info dialog so it can be refilled after the
   * activity is recreated; they are written to and read from the saved state bundle under matching
   * keys.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. When non-null at save time it is stored as GettingTrackInfo,
   * and onCreate then loads the playlist with a maximum age of 0.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri in differsFromLastBad; when they are equal, onPrepareDialog
   * skips the stream query and shows empty info at once. Saved and restored as LastBad7Html.
   */
  volatile String lastBad7Html;
  /**
   * True when the track resource arrays need expanding by the playlist manager; it turns on the
   * refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch not opened from a notification; cleared once a track has been
   * auto-played or the chance has passed.
   */
  private boolean autoPlayOnStart;
  /**
   * Set when a configuration-change instance is being retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh action, and stays null when needRefreshAction
   * is false.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh request made before the menu existed, so onCreateOptionsMenu can start the
   * progress indicator later; it is also saved across recreation.
   */
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * This screen's playlist. It may be a different object from the service's playlist; isSameAs is
   * used throughout to tell whether the service is playing this list.
   */
  private Playlist currentPlaylist;
  private AudioCacheController cacheController;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries the service through its service field; the cast assumes AudioService is
      // the class that was bound.
      audioService = (AudioService)((ServiceBinder)service).service.get();
      serviceBound = true;
      // Draws the controls first from whatever the service is doing now, before the playlists are
      // reconciled below.
      refreshPlaybackUi();
      if (audioService != null)
      {
        // When the service is paused on this playlist the time label stops blinking, the same as
        // the Paused branch of AudioServiceReceiver.
        if (isCurrentPlaylistPlaying())
        {
          if (audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkRunnable != null)
            {
              blinkRunnable.stop();
            }
          }
        }
      }
      if ((currentPlaylist != null) && (audioService != null))
      {
        Playlist playlist = audioService.getPlaylist();
        // A service with no tracks takes this screen's playlist and resets to its start without
        // playing.
        if ((playlist == null) || (playlist.size() == 0))
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.pendingIndex = 0;
          audioService.resetPlayback(false);
        }
        else if (currentPlaylist.isSameAs(playlist))
        {
          currentPlaylist = playlist;
          audioService.pendingIndex = 0;
          audioService.resetPlayback(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(playlist);
          }
        }
        // An explicit AutoPlayTrack index wins over autoPlayOnStart; both flags are cleared so
        // refreshList does not start playback a second time.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
      // getShuffleMode and getRepeatMode may fall back to the service's modes, so the icons are
      // redrawn once the service is known.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still refers to the old object, and bindRequested
      // keeps its value.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Names the file for the cache index and the file for this player's playlist cache as soon
      // as the cache service connects.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
      cacheServiceBound = true;
      audioCacheService.setCacheFileName("audio_cache.dat");
      audioCacheService.setPlaylistCacheFileName("Audioplayer_1607015220_b2e279ba0d_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The cache controller is dropped together with the connection.
      cacheController = null;
    }
  };

  /**
   * Turns AudioService's local broadcasts into changes to the seek bar, time labels, play and
   * pause buttons, title line and list rows.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored while the service holds another playlist (or none), so a
      // different player's playback never changes this screen.
      if (!isCurrentPlaylistPlaying())
      {
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
        // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState value.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // A track is loading: show its title, switch to the pause button, blink the time and
          // reset the position to 0:00.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayControls(true);
            startTimeBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing:
          {
            // refreshPlaybackUi sets the seek bar range from the duration and starts the
            // one-second position polling.
            refreshPlaybackUi();
            updatePlayControls(true);
            startTimeBlink();
            break;
          }
          case Paused:
          {
            updatePlayControls(false);
            if (blinkRunnable != null)
            {
              blinkRunnable.stop();
            }
            break;
          }
          case Stopped:
          {
            // onStop sets seekBar to null, so it is looked up again here before being reset.
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayControls(false);
            startTimeBlink();
            // Any title other than the no_track text is cleared on stop; an existing no_track
            // message is left in place.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          default:
          {
            break;
          }
        }
        // Rows are redrawn after every state change so the list can mark the active track's new
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position uses the same units as the seek bar range, which refreshPlaybackUi sets
          // from getDuration; a missing extra counts as 0.
          int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String displayText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track message. Non-empty text is blanked when the service is
        // stopped and a real title is showing; for example, a stopped service with title "Song A"
        // turns incoming "Song A" into "".
        if ((displayText == null) || (displayText.length() == 0))
        {
          displayText = getString(R.string.no_track);
        }
        else if ((audioService != null)
                   && (audioService.getState() == AudioService.PlaybackState.Stopped)
                   && (statusText != null)
                   && !statusText.equals(getString(R.string.no_track)))
        {
          displayText = "";
        }
        setTrackTitle(displayText);
      }
      else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action))
      {
        // The error text replaces the title and becomes statusText, so a later Stopped broadcast
        // clears it like any other title.
        String error = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
        if (error != null)
        {
          setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Registered in onStart for the ringtone service's success and error broadcasts; neither
      // branch takes any action.
      if ("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles results of the load, expand and save requests sent to the playlist manager service,
   * which hands the finished playlist over through its static getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // needMerge is true only when the service exists and either has no playlist or holds the
        // same one as this screen. For example, a null service gives false, so the setPlaylist
        // call below is never reached with a null service.
        boolean needMerge = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
                && !audioService.getPlaylist().isSameAs(currentPlaylist)))
        {
          needMerge = false;
        }
        // The current shuffle and repeat modes are read before currentPlaylist is replaced, then
        // written onto the loaded playlist so a reload keeps the user's choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1607015220_b2e279ba0d_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.mode = shuffleMode;
          mergeCurrentPlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The playlist that has just been loaded, with the current modes applied, is handed back
          // to the manager to be written out again.
          savePlaylistToFile();
          if (needMerge)
          {
            // This repeats the hand-over that mergeCurrentPlaylist already did when the lists
            // match.
            audioService.setPlaylist(currentPlaylist);
            audioService.pendingIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null)
          {
            if (isCurrentPlaylistPlaying())
            {
              if (audioService.getState() == AudioService.PlaybackState.Paused)
              {
                if (blinkRunnable != null)
                {
                  blinkRunnable.stop();
                }
              }
            }
          }
        }
      }
      else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The manager could not load a saved playlist, so it is rebuilt from the resource arrays
        // instead.
        startPlaylistExpand();
      }
      else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean needMerge = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
                && !audioService.getPlaylist().isSameAs(currentPlaylist)))
        {
          needMerge = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1607015220_b2e279ba0d_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.mode = shuffleMode;
          mergeCurrentPlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (needMerge)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.pendingIndex = 0;
          }
        }
        // The progress indicator stops after an expansion even if no playlist came back.
        stopRefresh();
      }
      else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws if the STATUS extra names no PlaylistStatus value; only ERROR_EXPANDING
          // ends the refresh, and other errors leave it running.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefresh();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on
    private void mergeCurrentPlaylist(Playlist playlist)
    {
      // Callers assign currentPlaylist to the new list just before calling, so the matches check
      // below compares the service's old list with the new one. Example: the service plays "b.mp3"
      // at index 3, and the reloaded list has one track inserted before it; indexOf finds it at 4,
      // so the new list's current index becomes 4.
      if ((audioService != null) && (playlist != null))
      {
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        {
          Playlist.clearPending();
          if (!oldPlaylist.matches(currentPlaylist))
          {
            // A different playlist identity means the service is playing something else; the
            // method returns without touching the service.
            if (!oldPlaylist.isSameAs(playlist))
            {
              return;
            }
            int newCurrentTrack = oldPlaylist.getCurrentIndex();
            // The old index is trusted only if the item at that index is the track the service is
            // actually on. Otherwise the service's current item is looked up in the new list,
            // first as an item and then by its uri alone.
            if ((newCurrentTrack == -1)
                || !AudioItem.areSameTrack(oldPlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()))
            {
              AudioItem oldCurrentItem = audioService.getCurrentItem();
              if (oldCurrentItem != null)
              {
                newCurrentTrack = playlist.indexOf(oldCurrentItem);
                if (newCurrentTrack == -1)
                {
                  newCurrentTrack = playlist.indexOf(oldCurrentItem.uri);
                }
              }
              else
              {
                newCurrentTrack = -1;
              }
            }
            // An index that is not found (-1) or out of range is skipped, so the new list keeps
            // whatever current index it already had.
            if (playlist.isValidIndex(newCurrentTrack))
            {
              playlist.setCurrentIndex(newCurrentTrack);
            }
          }
          // The new list carries the service's playback state so its rows show the right play or
          // pause state.
          playlist.playerState = audioService.getState();
        }
        // Reached also when the service had no playlist at all; the service then simply adopts the
        // new list.
        audioService.setPlaylist(playlist);
        audioService.pendingIndex = 0;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Obtained before anything else, since onStart registers all three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1607015220_b2e279ba0d_activity_title);
    // The transport controls come from a ViewStub. With NO_ID as the inflated id, the inflated
    // layout keeps its own root id, which onToolbarSwatchReady later looks up as music_controls.
    ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
    if (vs != null)
    {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(ViewStub.NO_ID);
      View v = vs.inflate();
      if (v == null)
      {
        vs.setVisibility(View.GONE);
      }
    }
    // Each transport and indicator button reports to onClick in this activity; a missing button is
    // skipped.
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
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // The layout must contain the recycler view; it is used without a null check here and in
    // several other methods.
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIndex == -1)
    {
      appIndex = AppTitles.getAppId(this);
    }
    boolean fromNotification = false;
    boolean gettingTrackInfo = false;
    // Restores the track info dialog fields, the title line, and the refresh-action flags written
    // by onSaveInstanceState under the same keys.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack defaults to -1, meaning no explicit track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play happens only on a fresh launch. For example, recreation after rotation supplies a
    // bundle, and opening from the notification sets fromNotification; both leave this false.
    autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);
    // When the playlist manager is not already loading, this screen decides how to get its
    // playlist.
    if (!Audioplayer_1607015220_b2e279ba0d_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audioplayer_1607015220_b2e279ba0d_track_types,
                                    R.array.Audioplayer_1607015220_b2e279ba0d_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The maximum age is 0 ms while the track info dialog is shown or a fetch is pending,
        // otherwise 24*60*60*1000 = 86,400,000 ms, one day; the result arrives later through
        // PlaylistManagerReceiver.
        loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
      }
      else
      {
        // A non-expandable playlist is built at once from the resource arrays. It uses the same
        // key string as startPlaylistExpand, and the current modes and this class name are stored
        // on it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audioplayer_1607015220_b2e279ba0d/playlist_13";
        Playlist.Builder resourceBuilder = builder.withResources(this,
                                           R.array.Audioplayer_1607015220_b2e279ba0d_track_files,
                                           R.array.Audioplayer_1607015220_b2e279ba0d_track_titles,
                                           R.array.Audioplayer_1607015220_b2e279ba0d_track_descriptions,
                                           R.array.Audioplayer_1607015220_b2e279ba0d_track_types);
        resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        resourceBuilder.mode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        currentPlaylist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // A load is already running, for example after recreation, so its result will arrive by
      // broadcast. Only a fresh start recomputes the flags, which otherwise came from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audioplayer_1607015220_b2e279ba0d_track_types,
                                                   R.array.Audioplayer_1607015220_b2e279ba0d_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audioplayer_1607015220_b2e279ba0d_PlaylistManager.isExpanding(this))
      {
        // Usually deferred: the menu does not exist yet, so startRefresh just sets
        // progressWhenReady for onCreateOptionsMenu.
        startRefresh();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, adLayout);
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 asks applyColors to take both colors from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The player type is re-read on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      // The START intent both creates the service if needed (BIND_AUTO_CREATE) and identifies the
      // binding; PLAYER_TYPE is sent as 0.
      Intent start = new Intent("com.ixlerel.dev291430.app640530.audio.action.START",
                                null,
                                Audioplayer_1607015220_b2e279ba0d.this,
                                AudioService.class);
      start.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
      bindService(start, audioConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null; onStop unregisters and
    // nulls them, so each start/stop pair registers once.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // If the connection has not arrived yet, this draws the idle state, and onServiceConnected
    // draws again once the service is known.
    refreshPlaybackUi();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Stores the first fully visible row so refreshList can scroll back to it.
    saveScroll();
    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are re-requested on return: an EXPANDED status triggers a new
    // expansion, and a SAVED status loads the file with a one-day maximum age.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus playlistStatus = Audioplayer_1607015220_b2e279ba0d_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    // Cancelling the info task keeps its callback from posting dialog work for an activity that is
    // going away.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is written out on every stop unless the manager is already saving.
    if (playlistExpandable
        && !Audioplayer_1607015220_b2e279ba0d_PlaylistManager.isSaving(this))
    {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Receivers are unregistered and nulled so onStart registers fresh ones.
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped and looked up again on next use.
    trackTitleView = null;
    seekBar = null;
    stopRefresh();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  // Toggles the visibility of the current time label
  private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable()
  {
    @Override
    public void run()
    {
      // Does nothing until setCurrentTime has found the time label.
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position once a second. It reschedules itself only while the service is
   * playing, so polling ends by itself after a pause or stop and restarts from refreshPlaybackUi.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getPosition();
          // A position of -1 shows 0:00 on the time label.
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      // Play hands this screen's playlist to the service, even if it was playing another one, then
      // sends the play action with the playlist's current index, or 0 when there is no playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(currentPlaylist);
        audioService.pendingIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
                                   null,
                                   Audioplayer_1607015220_b2e279ba0d.this,
                                   audioService.getClass());
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(),
                                   null,
                                   Audioplayer_1607015220_b2e279ba0d.this,
                                   audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(),
                                   null,
                                   Audioplayer_1607015220_b2e279ba0d.this,
                                   audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds this playlist, previous and next go to the service. Otherwise only
      // the local selection moves and the rows are redrawn, without starting playback.
      if (isCurrentPlaylistPlaying())
      {
        Intent intent = new Intent(audioService.getPrevAction(),
                                  null,
                                  Audioplayer_1607015220_b2e279ba0d.this,
                                  audioService.getClass());
        startService(intent);
      }
      else
      {
        if (currentPlaylist != null)
        {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        Intent intent = new Intent(audioService.getNextAction(),
                                   null,
                                   Audioplayer_1607015220_b2e279ba0d.this,
                                   audioService.getClass());
        startService(intent);
      }
      else
      {
        if (currentPlaylist != null)
        {
          currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; the toast text names
      // the new state.
      Playlist.PlaylistMode mode = getShuffleMode();
      if (mode == Playlist.PlaylistMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
        }
        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
        }
        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;
        }
        default:
        {
          break;
        }
      }
    }
  }

  private void setCurrentTime(String time)
  {
    // The label is looked up on first use and cached; if the layout has no such view, the call
    // does nothing.
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null)
    {
      timeTotalView.setText(time);
    }
  }

  @Override
  public void onTrackSelected(int index)
  {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int index)
  {
    // The index is set on the playlist first, so the service receives the list already positioned
    // on this track.
    if (currentPlaylist != null)
    {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The adapter must return an item for this index; otherwise nothing is played.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item == null)
    {
      return;
    }
    if (audioService != null)
    {
      // The service takes this playlist, resets its playback, and is then sent the play action
      // with the chosen index.
      audioService.setPlaylist(currentPlaylist);
      audioService.pendingIndex = 0;
      audioService.resetPlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null,
                                 Audioplayer_1607015220_b2e279ba0d.this,
                                 audioService.getClass());
      intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX",
                      index);
      startService(intent);
      // The title view is cleared so the next setTrackTitle looks it up again.
      trackTitleView = null;
      // If the service object exists but the connection was lost, the same play intent is used to
      // bind again; otherwise the controls are redrawn at once.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  private void startRefresh()
  {
    // Without a menu item yet, the request is remembered in progressWhenReady and replayed by
    // onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.g.b(refreshItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  private void stopRefresh()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.g.a(refreshItem);
    }
    // Any remembered request is dropped too, so a later menu creation does not start the
    // indicator.
    progressWhenReady = false;
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated even when no title view exists, so the text survives into the saved
    // state.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With shareInActionBar set, the share action always sits in the action bar with the share
    // icon; otherwise the item is removed from the menu.
    if (shareInActionBar)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only when needRefreshAction is set; a refresh requested before
    // this point is replayed now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        startRefresh();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // Marks the submenu entry that matches the current shuffle mode; SEQUENTIAL checks "off"
        // and every other mode checks "on".
        MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                                                  ? R.id.shuffle_mode_off
                                                  : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        // Starts at the "off" entry and is changed only for ONE_TRACK and ALL_TRACKS.
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
          {
            checkedId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            checkedId = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            break;
          }
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // The scroll position is saved before expanding, so refreshList can return to it when the
        // expanded list arrives.
        saveScroll();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null,
                                     Audioplayer_1607015220_b2e279ba0d.this,
                                     audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
           .show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        // handled stays false for the shuffle entries, so the base class also receives them after
        // the mode is set.
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat entries do nothing without a playlist and are then passed on to the base class.
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.share:
      {
        // The share text is built from the service's current track when it has media: "listening
        // to" with the title unless it is empty or no_track, then the stream uri for live items.
        // Otherwise it is built from this playlist's current item, and it falls back to the app
        // title when still empty.
        String text = "";
        if ((audioService != null) && audioService.hasMedia())
        {
          String title = audioService.getTitle();
          if ((title != null)
              && (title.length() > 0)
              && !title.equals(getString(R.string.no_track)))
          {
            text += getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isLive())
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += item2.uri;
          }
        }
        else
        {
          if ((currentPlaylist != null)
              && (currentPlaylist.getCurrentIndex() != -1))
          {
            AudioItem item2 = currentPlaylist.getCurrentItem();
            text = buildNowPlayingText(item2);
          }
        }
        if (text.length() == 0)
        {
          String appTitle = AppTitles.getAppTitle(this, appIndex);
          text = getString(R.string.listening_to, appTitle);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
      {
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    // Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song",
    // album "Best" and artist "Band" with no year give "Song (Best, Band)". Live items get their
    // uri appended; an item with no title uses its uri alone. The result is wrapped in the
    // listening_to string.
    if ((item != null)
        && ((item.title != null) && (item.title.length() > 0)))
    {
      text = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      if (hasAlbum || hasArtist || hasYear)
      {
        text += " (";
        if (hasAlbum)
        {
          text += album;
          if (hasArtist)
          {
            text += ", " + artist;
          }
          if (hasYear)
          {
            text += ", " + year;
          }
        }
        else if (hasArtist)
        {
          text += artist;
          if (hasYear)
          {
            text += ", " + year;
          }
        }
        else if (hasYear)
        {
          text += year;
        }
        text += ")";
      }
      if (item.isLive())
      {
        if (text.length() > 0)
        {
          text += " ";
        }
        text += item.uri;
      }
    }
    else if ((item != null)
               && (item.uri != null)
               && (item.uri.length() > 0))
    {
      text = item.uri;
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Entries from onCreateItemContextMenu carry the playlist position as the item id and the
    // action as the group id; id -1 means the entry belongs to another menu.
    int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId())
    {
      case 1:
      {
        // Groups 1 to 3 first need system settings write access (always granted below API 23).
        // With it, the storage permission flow runs; without it, the user is sent to the settings
        // screen first.
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(1, position);
          }
          else
          {
            setSoundWithPermissionRequest(1, position);
          }
        }
        break;
      }
      case 2:
      {
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(2, position);
          }
          else
          {
            setSoundWithPermissionRequest(2, position);
          }
        }
        break;
      }
      case 3:
      {
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(3, position);
          }
          else
          {
            setSoundWithPermissionRequest(3, position);
          }
        }
        break;
      }
      case 4:
      {
        if (shareEnabled)
        {
          if (currentPlaylist != null)
          {
            // Shares the text for the long-pressed row, not for the track being played.
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null)
            {
              String text = buildNowPlayingText(item2);
              if (text.length() == 0)
              {
                String appTitle = AppTitles.getAppTitle(this, appIndex);
                text = getString(R.string.listening_to, appTitle);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG)
                .show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      }
      case 6:
      {
        if (currentPlaylist != null)
        {
          AudioItem item2 = currentPlaylist.getItem(position);
          if (item2 != null)
          {
            // The item is stored before dialog 3 is shown, because onPrepareDialog reads
            // trackInfoItem to start the info fetch.
            trackInfoItem = item2;
            showDialog(3);
          }
        }
        break;
      }
      case 11:
      {
        if (currentPlaylist != null)
        {
          AudioItem item2 = currentPlaylist.getItem(position);
          // Downloading then playing applies only to cacheable items that are not live streams;
          // other rows are silently ignored.
          if ((item2 != null)
              && item2.isCacheable()
              && !item2.stream.isLiveStream())
          {
            // Separate unique request codes keep the autoplay and load PendingIntents from
            // matching each other or earlier ones, since PendingIntents with equal intents and
            // request codes are treated as the same.
            int autoPlayRequestId = Common.getUniqueId();
            Playlist playlist = currentPlaylist;
            String title = item2.title;
            intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY",
                                null,
                                Audioplayer_1607015220_b2e279ba0d.this,
                                AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            if (playlist != null)
            {
              intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1607015220_b2e279ba0d_PlaylistManager.getKeyPrefix());
            if ((title != null) && !title.isEmpty())
            {
              intent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
            }
            // The load intent is passed along so the service can reload this playlist from its
            // saved file when it starts the downloaded track.
            Intent loadIntent = Audioplayer_1607015220_b2e279ba0d_PlaylistManager.createLoadIntent(this, "Audioplayer_1607015220_b2e279ba0d_playlist.json");
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, Common.getUniqueId(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                                                   autoPlayRequestId,
                                                                   intent,
                                                                   0);
            if (autoPlayIntent != null)
            {
              // When the cache service is bound, the download is enqueued directly; otherwise an
              // explicit DOWNLOAD intent starts the service with the uri and the autoplay intent.
              if (audioCacheService != null)
              {
                audioCacheService.enqueue(item2.uri, false, true, autoPlayIntent);
              }
              else
              {
                intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI",
                                item2.uri);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG)
                .show();
            }
          }
        }
        break;
      }
      case 12:
      {
        if (currentPlaylist != null)
        {
          AudioItem item2 = currentPlaylist.getItem(position);
          if ((item2 != null)
              && item2.isCacheable()
              && !item2.stream.isLiveStream())
          {
            // Queues the download without autoplay, either through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            if (audioCacheService != null)
            {
              audioCacheService.queue(item2.uri);
            }
            else
            {
              intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI",
                              item2.uri);
              intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13:
      {
        // Cancelling needs the bound cache service; without it nothing happens.
        if ((currentPlaylist != null) && (audioCacheService != null))
        {
          AudioItem item2 = currentPlaylist.getItem(position);
          if (item2 != null)
          {
            audioCacheService.cancel(item2.uri);
          }
        }
        break;
      }
      case 14:
      {
        // Fall through
      }
      case 15:
      {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16:
      {
        if (audioService != null)
        {
          if (currentPlaylist != null)
          {
            // Pause and stop act only when the service is on this playlist and the long-pressed
            // row is its active track.
            if (currentPlaylist.isSameAs(audioService.getPlaylist()))
            {
              boolean playingActiveTrack = currentPlaylist.isActive(position);
              if (playingActiveTrack)
              {
                audioService.pendingIndex = 0;
                audioService.resetPlayback(false);
                intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audioplayer_1607015220_b2e279ba0d.this,
                                    audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      }
      case 17:
      {
        if (audioService != null)
        {
          if (currentPlaylist != null)
          {
            if (currentPlaylist.isSameAs(audioService.getPlaylist()))
            {
              boolean playingActiveTrack = currentPlaylist.isActive(position);
              if (playingActiveTrack)
              {
                audioService.pendingIndex = 0;
                audioService.resetPlayback(false);
                intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audioplayer_1607015220_b2e279ba0d.this,
                                    audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      }
      case 18:
      {
        if ((audioService != null) && (currentPlaylist != null))
        {
          boolean processed = false;
          // On the active track, playback is reset and seeks to 0 and any cached position is
          // cleared. On another row, only the cached position is cleared, and only when the cache
          // service is bound. Rows are redrawn only if something was done.
          if (currentPlaylist.isSameAs(audioService.getPlaylist())
              && currentPlaylist.isActive(position))
          {
            audioService.pendingIndex = 0;
            audioService.resetPlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setPosition(currentPlaylist.getUri(position), 0);
            }
            processed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPosition(currentPlaylist.getUri(position), 0);
            processed = true;
          }
          if (processed)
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
      case 19:
      {
        if (currentPlaylist != null)
        {
          AudioItem item2 = currentPlaylist.getItem(position);
          if (item2 != null)
          {
            // Deletes the cached copy of the row's uri, through a DELETE intent when the cache
            // service is not bound.
            if (audioCacheService == null)
            {
              intent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI",
                              item2.uri);
              startService(intent);
            }
            else
            {
              audioCacheService.delete(item2.uri);
            }
          }
        }
        break;
      }
      default:
      {
        // Every known group returns true below even when it did nothing; unknown groups go to the
        // base class.
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu,
                                      int position)
  {
    if (currentPlaylist != null)
    {
      // Menus are built only for valid positions; a null item falls back to a generic header and
      // drops the track info entry.
      if (currentPlaylist.isValidIndex(position))
      {
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean hasTelephony = hasTelephony();
        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony)
        {
          menu.add(1,
                   position,
                   0,
                   R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
          menu.add(2,
                   position,
                   0,
                   R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
          menu.add(3,
                   position,
                   0,
                   R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which setAsSound and
      // getSoundTypeLabel use; the position comes from pendingTrackIndex.
      case 1:
      {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex, 1);
        }
        break;
      }
      case 2:
      {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex, 2);
        }
        break;
      }
      case 3:
      {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex, 4);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // The pending values are cleared after every result, granted or not, including codes this
    // method passes to the base class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void setSoundWithPermission(int requestCode,
                                      int position)
  {
    // The group and position are stored first, because the rationale dialog's callback and
    // onRequestPermissionsResult read them later.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    // If the permission check for WRITE_EXTERNAL_STORAGE does not return PERMISSION_GRANTED, the
    // user is asked. A rationale dialog comes first when the system says one should be shown, and
    // its positive button uses pendingRequestCode as the request code so the result maps back to
    // the group.
    if (android.support.v4.content.a_2.checkSelfPermission(this,
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case Dialog.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Audioplayer_1607015220_b2e279ba0d.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                break;
              }
              case Dialog.BUTTON_NEGATIVE:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
              default:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener defaultHandler = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, handler, defaultHandler);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode);
      }
    }
    else
    {
      // Already granted: the group maps straight to a sound type (3 becomes 4), and the pending
      // values are cleared at once.
      switch (requestCode)
      {
        case 1:
        {
          setAsSound(position, 1);
          break;
        }
        case 2:
        {
          setAsSound(position, 2);
          break;
        }
        case 3:
        {
          setAsSound(position, 4);
          break;
        }
        default:
        {
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setAsSound(int trackPosition,
                          int type)
  {
    // Setting a sound needs mounted external storage, a playlist, a valid position, and an item
    // that is not a live stream; each failure shows its own toast.
    if (isExternalStorageMounted())
    {
      if (currentPlaylist != null)
      {
        AudioItem item = (currentPlaylist.isValidIndex(trackPosition) ? currentPlaylist.getItem(trackPosition) : null);
        if (item != null)
        {
          if (!item.stream.isLiveStream())
          {
            boolean hasTelephony = hasTelephony();
            // Only the ringtone type (1) needs telephony; notification and alarm sounds are
            // allowed on devices without a phone radio.
            if (hasTelephony || (type != 1))
            {
              // SetRingtoneService receives the item, the playlist's folder and the type; its
              // results come back as the broadcasts SetRingtoneReceiver listens for.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
              intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else
            {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG)
                .show();
            }
          }
          else
          {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                           Toast.LENGTH_LONG)
              .show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    }
    else
    {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                     Toast.LENGTH_LONG)
        .show();
    }
  }

  private String getSoundTypeLabel(int type)
  {
    int labelId;
    // Only types 1, 2 and 4 are valid; for example, type 3 throws IllegalArgumentException. The
    // shown callers pass only those three values.
    switch (type)
    {
      case 1:
      {
        labelId = R.string.ringtone;
        break;
      }
      case 2:
      {
        labelId = R.string.notification_sound;
        break;
      }
      case 4:
      {
        labelId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    return getString(labelId);
  }

  private boolean canWriteSettings()
  {
    boolean ok = true;
    // Below API 23 (M) apps need no runtime grant to write system settings, so the check returns
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      ok = Settings.System.canWrite(this);
    }
    return ok;
  }

  private boolean hasTelephony()
  {
    boolean ok = false;
    // A missing TelephonyManager counts as having telephony; a phone type of NONE, as on devices
    // without a radio, counts as not having it.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
      {
        ok = true;
      }
    }
    else
    {
      ok = true;
    }
    return ok;
  }

  private boolean differsFromLastBad(String uri)
  {
    // A null uri returns false, so a live stream without a uri skips the query and shows empty
    // info.
    return (uri != null) && !uri.equals(lastBad7Html);
  }

  private static String getEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void showTrackInfo(final AudioItem item, final AudioData data)
  {
    // The task and item are cleared first, so a save after this point no longer records a fetch in
    // progress.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      // Runs on the handler's thread because the info tasks call back here and the dialogs must be
      // touched from that thread.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Closes the "getting track info" progress dialog before the result dialog opens.
          removeDialog(3);
          String status = "";
          // Real data is told apart from AudioData.empty() by reference. A non-empty now-playing
          // text goes under the title after a blank line, and the listener and bitrate figures
          // form the status block, one per line.
          if ((data != null) && (data != AudioData.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (data.getNowPlaying().length() > 0)
                               ? item.title + lineSeparator + lineSeparator + data.getNowPlaying()
                               : item.title;
            status = getString((data.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                       + lineSeparator
                       + getString(R.string.metadata_current_listeners,
                                   data.currentListeners,
                                   data.uniqueListeners)
                       + lineSeparator
                       + getString(R.string.metadata_peak_listeners,
                                   data.peakListeners)
                       + lineSeparator
                       + getString(R.string.metadata_max_listeners,
                                   data.maxListeners)
                       + lineSeparator
                       + getString(R.string.metadata_bitrate,
                                   data.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = status;
          // Artist, album and year are always blanked here, so their sections of dialog 2 are
          // hidden for every result shown through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Shows the filled dialog; onPrepareDialog copies the trackInfo fields into its views.
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The dialog view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this).a()
          .a(trackInfoView)
          .a(new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog,
                                int which)
            {
              // Both closing the dialog with its button and cancelling it clear showingTrackInfo,
              // so the dialog is not counted as open on the next save.
              showingTrackInfo = false;
            }
          })
          .a(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .b();
        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops a running fetch and drops its item; if no task
        // exists, the dialog is left to close by itself.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // The views are filled only while showingTrackInfo is set. A missing title shows
        // track_has_no_title, and each later section (artist, album, year, stream status,
        // description) is shown with its heading and line only when its text is non-empty.
        if (showingTrackInfo && (trackInfoView != null))
        {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is restored after layout by posting, so a saved offset such as 240
                // pixels is applied once the description's height is known.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3:
      {
        // Every showing of dialog 3 starts a new fetch for trackInfoItem and picks the task type
        // from the item.
        final AudioItem item = trackInfoItem;
        if (item != null)
        {
          // Live streams are queried with StreamInfoTask unless their uri equals lastBad7Html, in
          // which case empty data is shown at once.
          if (item.stream.isLiveStream())
          {
            if (differsFromLastBad(item.uri))
            {
              trackInfoItem = item;
              TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
              {
                @Override
                public void onTrackInfo(AudioData data)
                {
                  showTrackInfo(item, data);
                }
              };
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
              break;
            }
            showTrackInfo(item, AudioData.empty());
          }
          else
          {
            trackInfoItem = item;
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
            {
              @Override
              public void onTrackInfo(AudioData data)
              {
                showTrackInfo(item, data);
              }
            };
            // Asset items open a file descriptor inside the assets, prefixed with the playlist
            // folder when it is set. For example, folder "audio" and uri "a.mp3" open
            // "audio/a.mp3".
            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try
              {
                String uri = item.uri;
                String folder = currentPlaylist.folder;
                String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + uri
                                : uri;
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              }
              catch (IOException exception)
              {
                // If the asset cannot be opened, the pending fetch is dropped and empty info is
                // posted instead.
                exception.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      showTrackInfo(item, AudioData.empty());
                    }
                  });
                }
              }
            }
            else
            {
              // Items that are neither live streams nor assets are read by FileInfoTask from their
              // uri.
              FileInfoTask task = new FileInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          if (handler != null)
          {
            // Without an item, the dialog shows empty info for an empty item rather than staying
            // on the spinner.
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                showTrackInfo(AudioItem.empty(), AudioData.empty());
              }
            });
          }
        }
        break;
      }
      default:
      {
        break;
      }
    }
  }

  // Brings the cache state of every playlist item in line with the cached files and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Brings the cache state of each playlist item in line with the files on disk and with the
     * service's playback, working on a background thread. It must be given the activity before it
     * runs and reads that activity's fields directly.
     */
    Audioplayer_1607015220_b2e279ba0d activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        boolean storageAvailable = CachePolicy.isStorageAvailable();
        boolean downloadAllowed = CachePolicy.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // Only the service's current item counts as current, and only when the service holds
          // this playlist; otherwise an empty item is compared, which matches no row.
          boolean isSamePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          AudioItem current = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int size = activity.currentPlaylist.size();
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(current);
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getEntry(uri);
                // Pinned entries whose file is missing or whose storage is unavailable are
                // unpinned. Downloaded entries are pinned when the file exists and reset to NONE
                // when it does not.
                if (cacheItem.pinned)
                {
                  if (!(storageAvailable && activity.hasCachedFile(cacheItem.path)))
                  {
                    activity.audioCacheService.setKeep(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.hasCachedFile(cacheItem.path))
                  {
                    activity.audioCacheService.setKeep(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // This state comes from the entry read before the updates above.
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are queued again when downloads are allowed; rows marked PLAYING
                // or STREAMING that are not the service's current track are set back to STOPPED.
                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isCacheable()
                      && !item.stream.isLiveStream())
                  {
                    activity.audioCacheService.queue(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING)
                            || (state == CacheItem.CacheState.STREAMING))
                         && (!isSamePlaylist || !isCurrent))
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused. A service that is neither leaves the entry unchanged.
              if (isSamePlaylist && isCurrent)
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service, only the pinned and downloaded checks run; playback states are
          // left as they are.
          int size = activity.currentPlaylist.size();
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getEntry(uri);
                if (cacheItem.pinned)
                {
                  if (storageAvailable && activity.hasCachedFile(cacheItem.path))
                  {
                    continue;
                  }
                  activity.audioCacheService.setKeep(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.hasCachedFile(cacheItem.path))
                  {
                    activity.audioCacheService.setKeep(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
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
      // The list is redrawn only when something changed and the task was not cancelled.
      boolean changed = (Boolean)result;
      if (!isCancelled()
            && changed)
      {
        if (activity.recyclerView != null)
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

  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Audioplayer_1607015220_b2e279ba0d_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1607015220_b2e279ba0d_playlist.json");
    // The playlist is handed over through the manager's static setter before the service starts,
    // so the SAVE request finds it there.
    Audioplayer_1607015220_b2e279ba0d_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // A non-null trackInfoItem marks a fetch still in progress; onCreate reads the same key back.
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's current scroll offset is stored only while it is open; otherwise the last
    // stored value is kept.
    if (showingTrackInfo
          && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter is created on first use with this activity as its listeners; later calls only
    // swap in the current playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  currentPlaylist,
                                                  R.layout.audio_list_row_audioplayer_1607015220_b2e279ba0d));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    restoreScroll();
    if ((currentPlaylist != null) && (audioService != null))
    {
      // A pending AutoPlayTrack is played only when the service is still starting, or paused on
      // another playlist, and is cleared either way. For example, a service paused on this same
      // list keeps its track and the index is dropped.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without a fresh launch there is nothing to start, and the method returns before
        // autoPlayOnStart is touched.
        if (!autoPlayOnStart)
        {
          return;
        }
        boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // The modes live in this named preferences file, which differs from the activity-private file
    // that holds the scroll position.
    return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity",
                                MODE_PRIVATE);
  }

  private Playlist.PlaylistMode getShuffleMode()
  {
    // The saved value defaults to SEQUENTIAL, so the fallbacks to the playlist, the service and
    // finally SEQUENTIAL run only when no preferences object is returned.
    Playlist.PlaylistMode mode = getSavedShuffleMode();
    if (mode == null)
    {
      if (currentPlaylist != null)
      {
        mode = currentPlaylist.mode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
      if (currentPlaylist != null)
      {
        mode = currentPlaylist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // valueOf throws if the stored string names no RepeatMode value.
    return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.PlaylistMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
                           : null;
  }

  private void restoreScroll()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to the first row when nothing has been saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScroll()
  {
    if (layoutManager != null)
    {
      // -1 (no row fully visible) is stored as 0. The playlist's player state and current index
      // are saved alongside the row.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
      {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (currentPlaylist != null)
          {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1607015220_b2e279ba0d_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    String category = "Audio";
    return category;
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
    // Passes "material" to the shared navigation rules.
    return navigationRules.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  private boolean isCurrentPlaylistPlaying()
  {
    // True whenever the service holds this playlist, whether it is playing, paused or stopped.
    return (audioService != null)
           && (currentPlaylist != null)
           && currentPlaylist.isSameAs(audioService.getPlaylist());
  }

  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Audioplayer_1607015220_b2e279ba0d_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1607015220_b2e279ba0d_playlist.json");
    // The maximum age in milliseconds goes to the manager with the file name; the result returns
    // as a LOADED or NOT_LOADED broadcast.
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void startPlaylistExpand()
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015220_b2e279ba0d.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Audioplayer_1607015220_b2e279ba0d_PlaylistManager.class);
    // An empty playlist with the same key and the current modes is published for the manager to
    // fill. The resource array ids, the file name and a request to save after expanding go in the
    // intent; the result returns as PLAYLIST_EXPANDED or ERROR.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audioplayer_1607015220_b2e279ba0d/playlist_13";
    builder.type = Playlist.PlaylistType.AUTOMATIC;
    builder.mode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audioplayer_1607015220_b2e279ba0d_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audioplayer_1607015220_b2e279ba0d_track_files);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audioplayer_1607015220_b2e279ba0d_track_titles);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audioplayer_1607015220_b2e279ba0d_track_descriptions);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audioplayer_1607015220_b2e279ba0d_track_types);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1607015220_b2e279ba0d_playlist.json");
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean hasCachedFile(String path)
  {
    // A null or empty path counts as not cached; other paths are turned into local file paths by
    // the cache service and checked for existence.
    return (audioCacheService != null)
           && (path != null)
           && (path.length() > 0)
           && new File(audioCacheService.getLocalPath(path)).exists();
  }

  private void setSoundWithPermissionRequest(int requestCode,
                                             int position)
  {
    // Stores the group and position, then asks before opening the system screen that grants write
    // access to settings for this package.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog,
                          int which)
      {
        switch (which)
        {
          case Dialog.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
            // Returns through onActivityResult with request code 50.
            startActivityForResult(intent, 50);
            break;
          }
          case Dialog.BUTTON_NEGATIVE:
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
          default:
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener defaultHandler = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, handler, defaultHandler);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener handler,
                                    DialogInterface.OnCancelListener defaultHandler)
  {
    (new android.support.v7.app.c.a(this))
      .b(message)
      .a(handler)
      .b(handler)
      .a(defaultHandler)
      .b()
      .show();
  }

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data)
  {
    // After returning from the settings screen, the stored request continues into the storage
    // permission flow if access is now granted; otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1)
            && (pendingTrackIndex != -1))
        {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the ad into the same layout used in onCreate.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, adLayout);
  }

  private void updateShuffleIcon(Playlist.PlaylistMode mode)
  {
    final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      int color;
      // SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the icon and uses
      // the primary color.
      switch (mode)
      {
        case SEQUENTIAL:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        }
        case SHUFFLE:
        {
          color = primaryColor;
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.PlaylistMode mode,
                              String text)
  {
    // The new mode goes on both this screen's playlist and the service's playlist, shuffling each
    // one that is switched to SHUFFLE.
    if (currentPlaylist != null)
    {
      currentPlaylist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE)
      {
        currentPlaylist.shuffle();
      }
    }
    Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
    if (playlist != null)
    {
      playlist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE)
      {
        // The service's list is not shuffled again when it has the same content as this screen's
        // list. For example, after onServiceConnected both refer to one object, so it is shuffled
        // once, not twice.
        boolean shuffle = (currentPlaylist != null) ? !playlist.isSameContent(currentPlaylist) : true;
        if (shuffle)
        {
          playlist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The mode is persisted under PLAYLIST_MODE, which getSavedShuffleMode reads.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((text != null) && (text.length() > 0))
    {
      showToast(text);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color;
      // OFF uses the plain icon and the secondary color; ONE_TRACK uses the single-repeat icon and
      // ALL_TRACKS the plain icon, both with the primary color.
      switch (mode)
      {
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        }
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode,
                             String text)
  {
    if (audioService != null)
    {
      // The service is updated first, then this screen's playlist, the icon and the stored
      // REPEAT_MODE preference.
      audioService.setRepeatMode(mode);
    }
    if (currentPlaylist != null)
    {
      currentPlaylist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((text != null) && (text.length() > 0))
    {
      showToast(text);
    }
  }

  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void updatePlayControls(boolean playing)
  {
    // The pause button shows only while playing with the service on this playlist; in every other
    // case the play button shows.
    boolean isCurrent = (playing && isCurrentPlaylistPlaying());
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (!isCurrent)
      {
        playButton.setVisibility(View.VISIBLE);
      }
      else
      {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isCurrent)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void refreshPlaybackUi()
  {
    // The seek bar is looked up again on every call because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // With this playlist active, the seek range, position, total time and, if no real title is
      // showing, the title come from the service, and polling starts while playing.
      if ((audioService != null)
            && isCurrentPlaylistPlaying())
      {
        seekBar.setEnabled(true);
        if (audioService.hasMedia())
        {
          seekBar.setMax(audioService.getDuration());
          if ((trackTitleView == null)
                || (statusText == null)
                || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getTitle());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          String text = (duration != -1)
                          ? TimeFormatter.format(duration)
                          : "0:00";
          setTotalTime(text);
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh. Only user drags seek the service, and only
        // when it holds this playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar,
                                        int progress,
                                        boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isCurrentPlaylistPlaying())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });
        updatePlayControls(audioService.isPlaying());
      }
      else
      {
        // Idle state: the seek bar is disabled and reset, the times show 0:00, the title shows
        // no_track, and the rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startTimeBlink()
  {
    // The blink starts only once the time label has been found, and the label is made visible as
    // it starts.
    if ((blinkRunnable != null) && (timeCurrentView != null))
    {
      blinkRunnable.start();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void applyColors(int color)
  {
    // -1 means "take the primary color from the toolbar theme". If that theme does not resolve,
    // primaryColor keeps its previous value.
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimary(ThemeUtils.getThemeFor(this, themeId));
        primaryColor = color;
      }
    }
    else
    {
      primaryColor = color;
    }
    // The secondary color defaults to the primary one and is replaced by the theme's secondary
    // color when the toolbar theme resolves.
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      secondaryColor = ThemeUtils.getSecondary(ThemeUtils.getThemeFor(this, themeId), primaryColor);
    }
    // The transport buttons and time labels take the primary color; the shuffle and repeat
    // indicators take the secondary color.
    ImageView playImageView = (ImageView)findViewById(R.id.play);
    if (playImageView != null)
    {
      playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
    if (pauseImageView != null)
    {
      pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(primaryColor);
    }
    ImageView prevImageView = (ImageView)findViewById(R.id.prev);
    if (prevImageView != null)
    {
      prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImageView = (ImageView)findViewById(R.id.next);
    if (nextImageView != null)
    {
      nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null)
    {
      shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImageView != null)
    {
      repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int color,
                                      int darkMutedColor)
  {
    // A swatch color other than -1 paints the controls' background, and the dark muted color
    // drives the tint; -1 for it falls back to the theme colors in applyColors.
    if (color != -1)
    {
      swatchColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(swatchColor);
      }
    }
    applyColors(darkMutedColor);
  }
}
