/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives a bound AudioService mostly by sending it start-service
 * intents. The list is either built directly from four resource arrays or, when those arrays
 * describe an expandable list, loaded or expanded by the PlaylistManager service, whose result
 * arrives as a local broadcast and becomes currentPlaylist. That list is then handed to the audio
 * service. Playback state comes back through AudioServiceReceiver broadcasts, through
 * onServiceConnected and through a once-a-second progress runnable. Shuffle and repeat modes
 * persist in shared preferences. Context-menu actions cover track info, setting ringtone,
 * notification or alarm sounds through a permission round trip, sharing, and cache downloads.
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
 * The activity is the click listener for every control button and also the adapter's
 * track-selection and context-menu listener, so taps on rows and on buttons both end in playTrack
 * or in an intent sent to the audio service.
 */
public class Audioplayer_1607015273_973549dd54
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this activity shares one rules object; isParentReachable consults
   * it.
   */
  private static AndromoActivity.NavigationRules navigationRules = new AndromoActivity.NavigationRules();
  private int toolbarColor;
  private String statusText;
  /**
   * Assigned only in onServiceConnected and cleared in onDestroy. Binding is asynchronous and the
   * binder's reference may yield null, so every use in this class checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by cacheServiceConnection; audioCacheService stays null until that connection
   * fires, and the context-menu cache actions fall back to intents while it is null.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, read from the view in onSaveInstanceState and
   * reapplied by a posted scrollTo in onPrepareDialog, so the dialog reopens at the same place
   * after recreation.
   */
  int trackInfoScrollY;
  /**
   * These strings hold what the track-info dialog (dialog id 2) displays. They are filled by
   * setTrackInfo, saved and restored through the instance-state bundle, and any that are empty or
   * null make onPrepareDialog hide their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null only while a metadata fetch for the info dialog is in progress; onSaveInstanceState
   * persists it so a recreated activity knows a fetch was pending.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, kept so cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because it is read by differsFromLastBad while metadata tasks run; a live stream
   * whose URI equals it skips the stream metadata fetch and shows empty metadata instead.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist; it switches on loading through
   * PlaylistManager, the save in onStop and the reload logic in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both the list and the service are available; true only
   * on a first creation that did not come from a notification.
   */
  private boolean initialAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays the request.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; restored from the instance state
   * and set whenever the list is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is on screen; its button and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  /**
   * The playlist the rows show. It is replaced on loaded or expanded broadcasts, and after
   * onServiceConnected it can be the same object the service holds, so index and state changes
   * then reach both.
   */
  private Playlist currentPlaylist;
  private AudioCacheController cacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Looked up lazily and cached; playTrack and onStop null it so the next setTrackTitle finds the
   * view again.
   */
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unresolved; onCreate fills it with the default index, and share falls back to the
   * title at this index.
   */
  int appTitleIndex = -1;
  /**
   * With pendingTrackIndex, holds a sound-setting request across the permission dialog, the system
   * permission prompt or the write-settings screen. -1 means none pending; types 1, 2 and 3 are
   * the ringtone, notification and alarm menu groups.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so each new message updates the existing toast instead of
   * creating another.
   */
  private Toast toast = null;
  private int textColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBound and serviceBindPending together keep bindService from being called twice: onStart
   * binds only when both are false, playTrack binds only when not bound, and onStop unbinds when
   * either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flip state for the blink runnable; each run shows or hides the current-time label depending on
   * it and then inverts it.
   */
  private boolean titleVisible = false;
  /**
   * Created with the activity, so the Handler uses the main looper and posted work touches views
   * on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack launch extra, -1 when absent; consumed by whichever of
   * onServiceConnected and refreshList first sees both list and service.
   */
  private int pendingAutoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef yields the service; get() may return null,
      // which is why the checks below test audioService again.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed first, from whatever list the service already had, before the playlist
      // reconciliation below.
      updatePlaybackUi();
      // A service already paused on this list stops the blink, matching how AudioServiceReceiver
      // handles the Paused state.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkRunnable != null) {
          blinkRunnable.stop();
        }
      }
      if (currentPlaylist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        // If the service has a non-empty list that isSamePlaylist as ours, its object is adopted
        // so index and state are shared; if it has none or an empty one, ours is handed over. A
        // service holding a different non-empty list is left alone.
        if (playlist != null && playlist.size() != 0) {
          if (currentPlaylist.isSamePlaylist(playlist)) {
            currentPlaylist = playlist;
            // Each handover resets the service's error count and turns auto-resume off, the same
            // steps playTrack and the playlist receiver take.
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          audioService.setPlaylist(currentPlaylist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // Auto-play needs both the list and the service. Whichever of this callback and
        // refreshList first sees both consumes the one-shot request, and an explicit AutoPlayTrack
        // index wins over the default first track. As in refreshList, playback starts only when the
        // service is stopped, or paused on another list.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (pendingAutoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(pendingAutoPlayTrack);
          }
          // Both flags are cleared even when nothing played, so refreshList cannot later play
          // track 0 as well.
          pendingAutoPlayTrack = -1;
          initialAutoPlay = false;
        } else if (initialAutoPlay) {
          if (canAutoPlay) {
            playTrack(0);
          }
          initialAutoPlay = false;
        }
      }
      // The icons use getShuffleMode and getRepeatMode, which prefer the saved preference values
      // over the list or service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays as it was.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The cache and index file names are set right after connecting, before this activity makes
      // any other call on the service.
      audioCacheService.setCacheFileName("audio_cache.dat");
      audioCacheService.setIndexFileName("Audioplayer_1607015273_973549dd54_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The controller is dropped together with the bound flag.
      cacheController = null;
    }
  };
  // Toggles the current time label on and off while playback is paused
  private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable()
  {
    @Override
    public final void run()
    {
      // currentTimeView is null until setCurrentTime has looked it up, so early runs do nothing.
      if (currentTimeView != null) {
        TextView view;
        int visibility;
        // Visibility 0 shows the label and 4 hides it while keeping its space, so the neighbouring
        // views do not shift as it blinks.
        if (titleVisible) {
          view = currentTimeView;
          visibility = 0;
        } else {
          view = currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        titleVisible = !titleVisible;
      }
    }
  });
  /**
   * Updates the seek bar and time label and reschedules itself every 1000 ms only while the
   * service reports playing, so it ends on its own when playback stops; updatePlaybackUi posts it
   * again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the label then shows 0:00, and the bar
          // receives -1, which the bar clamps to its minimum.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audioplayer_1607015273_973549dd54.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item: its title, then any of artist, album and year in
   * parentheses joined by commas, then the URI for remote items. Without a title the URI alone is
   * used. Example: title Song, no artist, album A, year 1999 gives "Song (A, 1999)". The result is
   * always passed through the listening_to format string.
   */
  private String getNowPlayingText(AudioItem item)
  {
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
        // The parenthesised part is added only when at least one of artist, album or year is
        // non-empty.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get their URI appended after a space, since the title here is never empty.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // An untitled item falls back to its URI; with neither, the text stays empty inside the
        // format string.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE is granted
   * or asks for it. The request code is the menu type (1 to 3), which onRequestPermissionsResult
   * switches on to finish the job with the same pending index.
   */
  private void setSoundWithPermission(int type, int trackIndex)
  {
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    // checkSelfPermission returns 0 when the permission is granted, so any other value means it is
    // missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // When the platform says a rationale should be shown, the confirm dialog explains first
        // and only its positive button goes on to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -2 for the negative button and -1 for the positive one. Negative and
            // anything else clear the pending request; positive keeps it for the permission
            // result.
            switch (which) {
              case -2:
                pendingType = -1;
                pendingTrackIndex = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Audioplayer_1607015273_973549dd54.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                return;
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale needed, so the permission is requested straight away with the type as request
      // code; the pending fields stay set for the result callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu types map to sound types 1 to 1, 2 to 2 and 3 to 4; 4 is the alarm value
    // getSoundTypeName accepts, and any other type sets nothing.
    switch (type) {
      case 1:
        setSound(trackIndex, 1);
        break;
      case 2:
        setSound(trackIndex, 2);
        break;
      case 3:
        setSound(trackIndex, 4);
        break;
      default:
        break;
    }
    // Cleared after the direct path so a later write-settings result cannot replay the same
    // request.
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the PlaylistManager service to load the saved playlist JSON, passing the age limit in
   * milliseconds; callers pass 86,400,000 (one day) or 0. The answer comes back as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter starts an expansion.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.action.LOAD", null, this, Audioplayer_1607015273_973549dd54_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015273_973549dd54_playlist.json");
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called when a metadata fetch ends or fails. Clearing the task and item first means
   * onSaveInstanceState no longer records a pending fetch and cancelling the progress dialog no
   * longer cancels anything.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // Work is posted to the main-thread handler so the dialog swap runs on the UI thread: the
      // progress dialog (id 3) is removed, the fields are filled, the scroll is reset and the info
      // dialog (id 2) is shown.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from the item and optional stream metadata. Artist, album and year are
   * always set empty, so onPrepareDialog hides those sections; only title, the stream block and
   * description can show.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String shoutcast;
    // Metadata is compared by reference with what StreamMetadata.empty() returns, so only a
    // distinct metadata object fills the stream block.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // With a song title the dialog title becomes the item title, a blank line and the song;
      // example: item Radio X and song Tune give "Radio X", an empty line, then "Tune".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // The stream block has five lines: online or offline from a non-zero status, current and
      // unique listeners, peak, maximum and bitrate.
      shoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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
   * The shuffle indicator's tint shows the mode: sequential gets the dimmer indicatorColor,
   * shuffle keeps its drawable and gets the full textColor.
   */
  private void updateShuffleIcon(Playlist.Mode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = textColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to our list and to the service's list, saves it under PLAYLIST_MODE with a
   * synchronous commit and optionally shows a toast. Enabling shuffle reorders our list first.
   */
  private void setShuffleMode(Playlist.Mode mode, String message)
  {
    if (currentPlaylist != null) {
      currentPlaylist.mode = mode;
      if (mode == Playlist.Mode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist playlist;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    } else {
      playlist = null;
    }
    if (playlist != null) {
      playlist.mode = mode;
      // The service's list is shuffled only when its order differs from ours or ours is null.
      // Example: after onServiceConnected both fields hold one object, ours was just shuffled,
      // hasSameOrder is true, so it is not shuffled a second time.
      if (mode == Playlist.Mode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
        playlist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Picks the drawable and tint per repeat mode: OFF is the plain icon in indicatorColor,
   * ONE_TRACK the repeat-one icon in textColor, ALL_TRACKS the plain icon in textColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = textColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = textColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Repeat mode is set on the service directly, on our list, on the icon and in preferences under
   * REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Both click slots receive the same listener, which is why each caller's listener tells the
   * buttons apart through its which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only while the service plays our own list; playback of another list shows play.
    // Exactly one of the two buttons is visible (0 visible, 8 gone).
    boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * False when the cache service is not connected or the name is null or empty; otherwise the
   * cache service resolves the path and the file's existence decides.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * A null URI counts as not different, so it never triggers a stream metadata fetch.
   */
  private boolean differsFromLastBad(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Used on API 23 and later when WRITE_SETTINGS is not granted. The positive button opens the
   * system screen for this package with request code 50; onActivityResult then rechecks and
   * continues through setSoundWithPermission with the kept pending values.
   */
  private void requestWriteSettings(int type, int trackIndex)
  {
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case -2:
            pendingType = -1;
            pendingTrackIndex = -1;
            return;
          case -1:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
              startActivityForResult(intent, 50);
              return;
            }
          default:
            pendingType = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
  private void syncServicePlaylist(Playlist playlist)
  {
    // Does nothing without both a service and a new list.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's list is not sameAs currentPlaylist, it must be the same playlist as
        // the new one for the current track to be carried over; otherwise the method returns and
        // the service keeps its list.
        if (!servicePlaylist.sameAs((Object) currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if its item there matches the service's
          // current item; otherwise the current item is searched in the new list, first as an item
          // and then by URI. Example: index 3 no longer matches, the item is found at 5 in the new
          // list, so 5 is used.
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's own current index unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // Whenever the service has a list, the new list takes over the service's playback state
        // before being handed to it.
        playlist.state = audioService.getState();
      }
      // Reached when the service had no list or its list matched; a service on another playlist
      // returned earlier and keeps its list.
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // Created lazily with empty text and short duration (0); later messages replace its text.
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means take the control colour from the toolbar_theme attribute; if that attribute is
   * missing, textColor keeps its previous value. indicatorColor is the theme's secondary colour
   * derived from textColor, or textColor itself without a theme.
   */
  private void applyColors(int color)
  {
    if (color == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    indicatorColor = textColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), textColor);
    }
    // Play, pause, previous, next and the time and title labels get textColor, while shuffle and
    // repeat get indicatorColor whatever their mode until updateShuffleIcon and updateRepeatIcon
    // next run.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(textColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(textColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(textColor);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream and,
   * for ringtones, a phone radio; each failing check shows a long toast (duration 1). On success
   * SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setSound(int trackIndex, int type)
  {
    if (isStorageMounted()) {
      if (currentPlaylist != null) {
        AudioItem item;
        if (currentPlaylist.isValidIndex(trackIndex)) {
          item = currentPlaylist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
            return;
          }
          // Only type 1 needs phone service, so devices without a radio can still set notification
          // and alarm sounds.
          if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves our list's index first, then proceeds only if the adapter has an item at that index and
   * the service exists. The list is handed over, the play intent carries the index, and the title
   * view is dropped so it is looked up again.
   */
  private void playTrack(int index)
  {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      // If not bound yet, the same intent is used to bind with flag 1 (auto-create) and the UI
      // refresh waits for onServiceConnected; when bound, the UI updates at once.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, audioServiceConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Yields audio_event; lower-casing the fixed word never depends on locale here.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only sound types 1 (ringtone), 2 (notification) and 4 (alarm); anything else throws
   * IllegalArgumentException, e.g. type 3 gives "Invalid type: 3". Callers must pass the mapped
   * sound type, not the menu type.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != 4) {
      switch (type) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String text)
  {
    // statusText is kept even when the view is missing, so it survives into the instance state and
    // into updatePlaybackUi's no_track check.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Publishes a fresh list skeleton (same id, automatic type, current shuffle and repeat modes,
   * this class as owner) to the manager's static slot, then asks the manager to expand the four
   * resource arrays and save the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later
   * stops the refresh animation.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1607015273_973549dd54_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audioplayer_1607015273_973549dd54/playlist_14";
    builder.type = Playlist.Type.AUTOMATIC;
    builder.mode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audioplayer_1607015273_973549dd54_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015273_973549dd54_track_files);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015273_973549dd54_track_titles);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015273_973549dd54_track_descriptions);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015273_973549dd54_track_types);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015273_973549dd54_playlist.json");
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll position. Auto-play runs only once both list and service exist, with the same
   * stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1607015273_973549dd54));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    restoreScrollPosition();
    if (currentPlaylist != null && audioService != null) {
      // An explicit AutoPlayTrack index is consumed here and wins over initialAutoPlay, which is
      // then cleared below without playing track 0.
      if (pendingAutoPlayTrack >= 0) {
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      } else {
        if (!initialAutoPlay) {
          return;
        }
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      initialAutoPlay = false;
    }
  }

  /**
   * Shuffle and repeat modes are kept in this named private file, apart from the activity's own
   * preferences used for scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", 0);
  }

  /**
   * The saved value always wins; getSavedRepeatMode already supplies OFF when the key is missing,
   * so the playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  private Playlist.Mode getShuffleMode()
  {
    // Same order as getRepeatMode: saved value, which defaults to SEQUENTIAL, then our list, then
    // the service, then SEQUENTIAL.
    Playlist.Mode mode = getSavedShuffleMode();
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.mode;
      } else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      } else {
        mode = Playlist.Mode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    // valueOf throws if the stored text is not a RepeatMode constant name.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.Mode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.Mode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when nothing
   * was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveScrollPosition()
  {
    if (layoutManager != null) {
      // -1 means no row is fully visible, stored as 0 so restoring scrolls to the top.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (currentPlaylist != null) {
            // Player state and current track of our list are stored alongside the scroll position,
            // and the synchronous commit finishes before onPause returns.
            editor.putString("playerState", currentPlaylist.state.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist()
  {
    // True when the service holds the same playlist as ours in any playback state, not only while
    // audio plays; false if either is null.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 write-settings access needs no runtime check.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // Phone type 0 means no radio; a missing TelephonyManager counts as having phone service.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private static boolean isStorageMounted()
  {
    // Only the exact mounted state counts; read-only or removed storage fails the check.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present it goes to the helper now and nothing stays pending; before the
   * options menu exists the request is kept in startProgressWhenReady, which onCreateOptionsMenu
   * replays.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.g.b(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.g.a(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again each call. When the service plays our list the bar, times and
   * title follow the service and the progress runnable restarts if playing; otherwise the controls
   * reset to a disabled bar, 0:00, the no_track title, a blinking time and redrawn rows.
   */
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service title is applied only when no title view is cached or the status is empty
          // or no_track, so text from a now-playing broadcast is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // A duration of -1 from the service shows as 0:00.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, so the setProgress calls from the runnable and broadcasts do
            // not loop back into seekTo; dragging while another list plays moves only the label.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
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
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      startTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Puts currentPlaylist into the manager's static slot and asks it to save to the JSON file;
   * called after each load and from onStop.
   */
  private void savePlaylistToManager()
  {
    Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.action.SAVE", null, this, Audioplayer_1607015273_973549dd54_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015273_973549dd54_playlist.json");
    Audioplayer_1607015273_973549dd54_PlaylistManager.setPlaylist(currentPlaylist);
    startService(intent);
  }

  private void startTitleBlink()
  {
    // Needs currentTimeView already found; the label is forced visible when the blink starts.
    if (blinkRunnable != null && currentTimeView != null) {
      blinkRunnable.start();
      currentTimeView.setVisibility(0);
    }
  }

  @Override
  public final void onTrackSelected(int index)
  {
    // Negative indices are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id carries the track index, so
   * onContextItemSelected recovers both: 6 track info, 1 ringtone (only with phone service), 2
   * notification, 3 alarm, 4 share. An invalid index adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
      AudioItem item = currentPlaylist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1607015273_973549dd54_activity_title);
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
    // Reachability is decided by the shared static rules for the material style.
    return navigationRules.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettings uses. If the setting is now granted and a
    // request is pending it continues with the storage-permission step; otherwise the pending
    // request is dropped. The superclass always sees the result.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingType, pendingTrackIndex);
        }
      } else {
        pendingType = -1;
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

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play hands our list to the service and plays our current index, or 0 without a list, with
      // player type 0; without a service the tap does nothing.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // Previous and next go to the service only when it plays our list; otherwise they just
          // move our list's current index and redraw the rows, without starting playback.
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          if (getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
            setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
          // toast.
          switch (getRepeatMode()) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no track index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info only stores the item and shows progress dialog 3; onPrepareDialog for that dialog
    // starts the metadata task.
    if (groupId == 6) {
      if (currentPlaylist != null) {
        AudioItem selected = currentPlaylist.getItem(itemId);
        if (selected != null) {
          trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Sound items check write-settings access first and storage permission second; each step
          // keeps the type and index in the pending fields.
          if (canWriteSettings()) {
            setSoundWithPermission(1, itemId);
            break;
          }
          requestWriteSettings(1, itemId);
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, itemId);
            break;
          }
          requestWriteSettings(2, itemId);
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, itemId);
            break;
          }
          requestWriteSettings(3, itemId);
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (currentPlaylist != null) {
            AudioItem selected = currentPlaylist.getItem(itemId);
            if (selected != null) {
              String text = getNowPlayingText(selected);
              // Share falls back to the app title inside listening_to when the built text is
              // empty.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (currentPlaylist != null) {
          AudioItem selected = currentPlaylist.getItem(itemId);
          // Download-and-play works only for cacheable items that are not live streams.
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
            // Two separate RequestCodes.next() values keep the play and the load PendingIntents
            // distinct, since PendingIntents with equal intents and request codes would be shared.
            int requestCode = RequestCodes.next();
            Playlist playlist = currentPlaylist;
            String title = selected.title;
            Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607015273_973549dd54_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1607015273_973549dd54_PlaylistManager.createLoadIntent(this, "Audioplayer_1607015273_973549dd54_playlist.json");
            // The play intent carries a nested PendingIntent that reloads this playlist from its
            // JSON file, along with track index, playlist id and manager prefix.
            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // A connected cache service downloads directly with autoplay; otherwise the same
              // request goes through a DOWNLOAD intent carrying the URI and the play
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(selected.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
        break;
      case 12:
        if (currentPlaylist != null) {
          AudioItem selected = currentPlaylist.getItem(itemId);
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
            // Queue-only download: through the connected cache service, or a DOWNLOAD intent with
            // autoplay false when it is not connected.
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
              startService(downloadIntent);
              break;
            }
            audioCacheService.queueDownload(selected.uri);
          }
        }
        break;
      case 13:
        if (currentPlaylist != null && audioCacheService != null) {
          AudioItem selected = currentPlaylist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the service plays our list and this row is its current
        // track.
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if (audioService != null && currentPlaylist != null) {
          boolean changed = false;
          // For the current track the service seeks to 0 and any cached position is reset; for
          // other rows only the cache's saved position is set to 0. Rows are redrawn only when
          // something changed.
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.savePosition(currentPlaylist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.savePosition(currentPlaylist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (currentPlaylist != null) {
          AudioItem selected = currentPlaylist.getItem(itemId);
          if (selected != null) {
            // Deletion goes through the cache service when connected, otherwise through a DELETE
            // intent with the URI.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
              break;
            }
            audioCacheService.deleteCached(selected.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1607015273_973549dd54_activity_title);
    // The controls layout is inflated into the stub; if inflation yields nothing the stub is
    // hidden (8 is gone).
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 leaves the inflated root with the id from its own layout instead of assigning the
      // stub's.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Set only when unresolved, so an index already assigned is kept.
    if (appTitleIndex == -1) {
      appTitleIndex = AppTitles.getDefaultIndex(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // A saved dialog flag or a saved in-progress item marks track info as pending, which makes
      // the playlist load below use an age limit of 0 instead of one day.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // AutoPlayTrack defaults to -1; fromNotification suppresses the initial auto-play of track
      // 0.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Only a first creation not launched from a notification auto-plays, so rotation does not
    // restart playback.
    initialAutoPlay = savedInstanceState == null && !fromNotification;
    // If the manager is not already loading: an expandable list is loaded from JSON, otherwise a
    // list is built straight from the four resource arrays and shown. If it is loading, its
    // broadcast will deliver the list, and the refresh animation resumes when it is expanding.
    if (!Audioplayer_1607015273_973549dd54_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015273_973549dd54_track_types, R.array.Audioplayer_1607015273_973549dd54_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a normal start passes 86,400,000 ms (one day); a recreation while the info
        // dialog was open passes 0.
        requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1607015273_973549dd54/playlist_14";
        Playlist.Builder filledBuilder = builder.fromResources(this,
            R.array.Audioplayer_1607015273_973549dd54_track_files,
            R.array.Audioplayer_1607015273_973549dd54_track_titles,
            R.array.Audioplayer_1607015273_973549dd54_track_descriptions,
            R.array.Audioplayer_1607015273_973549dd54_track_types);
        filledBuilder.type = Playlist.Type.AUTOMATIC;
        filledBuilder.mode = getShuffleMode();
        filledBuilder.repeatMode = getRepeatMode();
        filledBuilder.ownerClassName = getClass().getName();
        currentPlaylist = filledBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015273_973549dd54_track_types, R.array.Audioplayer_1607015273_973549dd54_track_files);
      }
      if (Audioplayer_1607015273_973549dd54_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Stream 3 is the music stream, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The current rotation is recorded for later comparison.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface di, int which)
          {
            // Both the button and cancelling clear showingTrackInfo, so it is not restored after
            // the dialog is dismissed.
            showingTrackInfo = false;
          }
        }).a(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            showingTrackInfo = false;
          }
        }).b();
        break;
      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface di)
            {
              // Cancelling stops the running task and removes dialog 3, so the next showDialog(3)
              // creates and prepares it fresh and starts a new fetch.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the action bar (2 is always show) with its icon; otherwise the item is
    // removed.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists, and a deferred animation request is
    // started now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The task is cancelled so its listener does not show dialogs on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so refreshList restores it when the
        // expanded list arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        {
          String text = "";
          // With a prepared service the text is its title, unless that is no_track, plus the URI
          // for a remote item; otherwise it comes from our list's current item. Example: title
          // Song on a remote stream gives listening_to(Song), a space and the URI.
          if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getTrackTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
              if (text.length() > 0) {
                text = text + " ";
              }
              text = text + currentItem.uri;
            }
          } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
            text = getNowPlayingText(currentPlaylist.getCurrentItem());
          }
          String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex)) : text;
          Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(intent);
          handled = true;
          break;
        }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.Mode.SHUFFLE, null);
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
    // The superclass is consulted only when no case handled the item.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Scroll and player state are saved on every pause, covering leaving the screen as well as
    // rotation.
    saveScrollPosition();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills each section from its field: heading, divider and text are shown (0) when the
    // string is non-empty and gone (8) otherwise; an empty title shows track_has_no_title.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            // ScrollView clamps scrollTo to its content size, so restoring the saved offset is
            // posted to run after the new text is laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose URI matches lastBadHtml skips fetching and shows empty metadata at
          // once.
          if (differsFromLastBad(item.uri)) {
            this.trackInfoItem = item;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(StreamMetadata metadata)
              {
                showTrackInfo(item, metadata);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(StreamMetadata metadata)
          {
            showTrackInfo(item, metadata);
          }
        };
        // Asset items are opened from the app's assets under the playlist folder; example: folder
        // music and URI a.mp3 give music/a.mp3, and a null or empty folder uses a.mp3 alone.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = currentPlaylist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, StreamMetadata.empty());
                }
              });
            }
            return;
          }
        }
        // Any other item is read by a file metadata task given the URI.
        FileMetadataTask fileTask = new FileMetadataTask(fileListener);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // With no item there is nothing to fetch; removal is posted so it runs after the dialog has
      // been shown.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, the radio items are checked from the current shuffle and repeat
    // modes, defaulting to repeat off.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 come from setSoundWithPermission; result 0 is granted. Type 3 maps to
    // sound type 4, and an empty or denied result sets nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including codes handed to the superclass.
    pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only for expandable lists: an EXPANDED status expands again and a SAVED status reloads with
    // a one-day limit; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audioplayer_1607015273_973549dd54_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is saved only while a fetch is pending, so onCreate can mark track info as pending
    // after recreation.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view only while the dialog shows;
    // otherwise the last stored value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The player type is reread on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // The pending flag is set before binding so a repeated onStart or playTrack does not bind
    // again before onServiceConnected.
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, 1);
    }
    // Each receiver is registered only if its field is null; onStop unregisters and nulls them, so
    // a start-stop cycle registers each once. LocalBroadcastManager delivers only broadcasts sent
    // inside this app process.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Runs even before the service connects; with no service it shows the reset no_track state.
    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving.
    if (playlistExpandable && !Audioplayer_1607015273_973549dd54_PlaylistManager.isSaving(this)) {
      savePlaylistToManager();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind still pending, because bindService already registered the
    // connection.
    if (serviceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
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
    // Cached views are dropped so lookups happen again after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 leaves the controls' background unchanged; the foreground goes to
    // applyColors, where -1 means derive from the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Loaded and expanded broadcasts both install the manager's static playlist with our current
      // shuffle and repeat modes, sync it to the service, redraw, and update icons.
      boolean loaded = "com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before currentPlaylist is replaced, so it compares the service with the previous
        // list. Example: a service with no list yields true; a service holding a different list
        // yields false.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.Mode mode = getShuffleMode();
        Playlist playlist = Audioplayer_1607015273_973549dd54_PlaylistManager.getPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.mode = mode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the loaded path saves the list straight back and refreshes the playback controls.
          savePlaylistToManager();
          if (updateService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkRunnable != null) {
              blinkRunnable.stop();
            }
          }
        }
        return;
      }
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.Mode mode = getShuffleMode();
        Playlist playlist = Audioplayer_1607015273_973549dd54_PlaylistManager.getPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.mode = mode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
          }
        }
        // The animation stops even when the manager had no playlist to give.
        stopRefreshAnimation();
        return;
      }
      if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlerel.dev291430.app640530.Audioplayer_1607015273_973549dd54.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // valueOf throws if the status text is not a PlaylistStatus name; only ERROR_EXPANDING
          // stops the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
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

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service plays our list, so another screen's playback
      // never changes these controls.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name, since valueOf rejects anything else. After
        // the state's own handling, every state redraws the rows.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();
            // Stopping blanks the title only when it shows something other than no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            startTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkRunnable != null) {
              blinkRunnable.stop();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; non-empty text arriving while stopped with a real status is
        // blanked instead.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
        // Errors with a message replace the title text.
        String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * doInBackground dereferences this at once, so it must be assigned before the task is
     * executed.
     */
    Audioplayer_1607015273_973549dd54 activity;

    /**
     * Runs off the main thread, reading activity fields directly, and returns whether any cache
     * entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      // Without a list or a connected cache service the result stays false.
      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = DeviceState.isStorageAvailable();
        boolean networkAvailable = DeviceState.isNetworkAvailable();
        if (activity.audioService != null) {
          // When the service plays another list, the empty item is compared instead of its current
          // item.
          boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.currentPlaylist.size();
          changed = false;
          // The loop checks isCancelled before each item, so the cancel in onStop ends it between
          // items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached entry whose file is gone or whose storage is unavailable is marked
                // uncached; a DOWNLOADED entry not yet marked is marked cached if its file exists,
                // or reset to NONE.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                  }
                  changed = true;
                }
                CacheItem.State state = cacheItem.state;
                // With network, queued cacheable non-live items are queued again; a PLAYING or
                // STREAMING entry that is not the service's current track on our list becomes
                // STOPPED.
                if (networkAvailable && state == CacheItem.State.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the service; a
              // stopped service leaves its entry as it is.
              if (samePlaylist && isCurrent) {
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
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the disk reconciliation runs.
          int size = activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when the pass was not cancelled and changed something.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
