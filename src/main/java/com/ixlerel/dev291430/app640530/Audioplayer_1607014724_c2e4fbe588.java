/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService and reflects that service's broadcasts in a seek bar, time labels, title and
 * play/pause buttons. The playlist comes either straight from resource arrays or, when it is
 * expandable, from a PlaylistManager service that loads or expands it and reports back by local
 * broadcast to PlaylistManagerReceiver. The playlist and audioService fields are the shared state;
 * isCurrentPlaying, which checks whether the service holds the same playlist, gates most UI
 * updates, so another screen's playback is reflected only where this code checks it. Shuffle and
 * repeat choices persist in a named preferences file, and the context menu chains write-settings
 * and storage permission requests before handing a track to SetRingtoneService. onStart binds and
 * registers receivers and onStop undoes both, so every service and receiver reference is valid
 * only between those two calls.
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

public class Audioplayer_1607014724_c2e4fbe588
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener
{
  /**
   * Stays -1 until onCreate resolves it through AppTitles.getAccentTheme. The resolved value is
   * passed to AppTitles.getTitle to build the fallback share text when no track text is available.
   */
  int accentTheme = -1;
  /**
   * Together with pendingRingtoneType, this holds a ringtone, notification or alarm request across
   * the permission dialog, the system settings screen and the permission callback. Despite its
   * name, pendingRingtoneType stores the playlist track index, not a RingtoneManager type. -1 in
   * either field means no request is pending, and onActivityResult resumes only when both are set.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Replaced in onStart from PodcastPreferences every time the activity becomes visible, so this
   * initial value lasts only until the first onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The activity's own playlist. onServiceConnected can swap in the service's instance when the
   * two are the same list, and the load and expand broadcasts replace it with PlaylistManager's
   * current playlist. It stays null until one of those paths or onCreate's resource build sets it.
   */
  private Playlist playlist;
  /**
   * One Toast is created lazily and reused by showToast, so quick repeated toggles replace the
   * visible text instead of queuing several toasts.
   */
  private Toast toast = null;
  /**
   * applyColorTheme overwrites both accentColor and iconColor before the controls are tinted.
   * Accent marks active shuffle and repeat states, while iconColor is used for inactive ones.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcast;
  /**
   * True only after onServiceConnected runs. serviceBinding below is set as soon as bindService is
   * called, so onStart does not bind twice while a connection is pending, and onStop unbinds
   * whichever of the two flags is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheController cacheSession;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareOptionAllowed = true;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on every blinker tick. The tick applies the visibility chosen from the old value, so
   * false gives INVISIBLE and the next tick, seeing true, gives VISIBLE.
   */
  private boolean timeBlinkOn = false;
  /**
   * Bound to the looper of the thread that constructs the activity. Runnables posted by
   * showTrackInfo and onPrepareDialog therefore run on that thread and can touch dialogs and
   * views.
   */
  private final Handler handler = new Handler();
  // Toggles the current time label while playback is paused
  private BlinkRunnable timeBlinker = new BlinkRunnable(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label is found lazily by setCurrentTime, so a tick before the first time update has no
      // view and does nothing.
      if (currentTimeView != null)
      {
        int visibility;
        if (timeBlinkOn) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });
  /**
   * Refreshes the seek bar and current-time label once a second. It reposts itself on the seek bar
   * only while the service reports playing, and it stops silently when the service reference or
   * seekBar is null; onStop clears seekBar. updatePlayerControls posts the first run.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // getPosition returns -1 when there is no usable position, and the label then shows 0:00
          // instead of a formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Rescheduling depends on isPlaying at the moment of the tick, so after a pause the
          // chain ends. A later Playing broadcast goes through updatePlayerControls and posts a
          // new run.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private int displayRotation = -1;
  /**
   * Mirrors the text last passed to setTrackTitle, even when no title view exists. It survives
   * rotation through the StatusText key and is compared with the no_track string to decide whether
   * the service title or a blank may replace it.
   */
  private String trackStatusText;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once by whichever of onServiceConnected and refreshAdapter first sees both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * Set in onCreate only for a fresh launch that did not come from a notification, so a rotation
   * or a tap on the playback notification never restarts playback.
   */
  private boolean autoStartPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Holds the refresh menu item only when needsRefresh kept it in the menu; otherwise it is null
   * and the progress helpers just record or clear the pending flag.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made before the options menu existed. onCreateOptionsMenu applies
   * it once refreshItem is found, and it is also saved across rotation.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true whenever
   * the playlist is expandable.
   */
  private boolean needsRefresh;
  /**
   * Whether the track resource arrays describe a playlist that PlaylistManager must load or
   * expand. onStop and onRestart act only when it is true.
   */
  private boolean playlistExpandable;
  private CacheSyncTask syncTask;
  /**
   * Connection to AudioService. On connect it publishes the service reference, redraws the
   * controls and reconciles the two playlists before any auto-play, so playTrack runs against the
   * playlist the service will actually use.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder carries a reference to the service that is read through serviceRef.get(). The
      // null checks below cover the case where that read yields no service.
      audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      serviceBound = true;
      updatePlayerControls();
      // When the service is already paused on this screen's playlist, for example after returning
      // to the activity, the time label starts blinking at once instead of waiting for a state
      // broadcast.
      if ((audioService != null) && (isCurrentPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // When the service holds the same list, the activity adopts the service's object so both
          // share one current index and playback state. A different non-empty list in the service
          // is left untouched, so another screen's playback is not replaced.
          if (playlist.isSame(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.trackIndex = 0;
            audioService.setResume(false);
            PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is replaced by this screen's list, with
          // trackIndex reset to 0 and resume cleared, matching the other hand-over sites.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setResume(false);
        }
        // A track index from the launch intent wins over a plain auto-start. Both flags are
        // cleared here so the play request is considered once per launch, even if the service
        // binds again later. As in refreshAdapter, a track that is already playing is not
        // restarted.
        if (autoPlayTrack >= 0)
        {
          if (mayAutoPlay()) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoStartPending = false;
        }
        else if (autoStartPending)
        {
          if (mayAutoPlay()) {
            playTrack(0);
          }
          autoStartPending = false;
        }
      }
      // Icons are redrawn here because getEffectiveShuffle and getEffectiveRepeat can fall back to
      // the service's defaults, which are only reachable after binding.
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared. audioService keeps its old reference until onDestroy sets it to
      // null, so checks on audioService != null still pass after a disconnect.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. On connect it records the service, then calls mergeAndDelete
   * with the shared cache file name before switchCache selects this screen's own cache file, in
   * that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      cacheBound = true;
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.switchCache("Audioplayer_1607014724_c2e4fbe588_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheBound = false;
      cacheSession = null;
    }
  };
  
  private static boolean analyticsEnabled = true;
  /**
   * Shared by every instance of this class; isParentReachable asks it whether the parent screen
   * can be reached for the "material" style.
   */
  private static AndromoActivity.NavigationRules navigationHelper = new AndromoActivity.NavigationRules();
  /**
   * The fields from here to trackInfoDescription hold the track-info dialog's content and scroll
   * offset. onSaveInstanceState writes them and onCreate reads them back, so dialog 2 can be
   * rebuilt with the same text after rotation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Item whose details are being fetched; non-null means a fetch is pending. It is saved as a
   * parcelable, and onCreate treats its presence as a track-info restore, which changes the
   * playlist load age.
   */
  AudioItem pendingItem;
  /**
   * Background task fetching track details. It is cancelled when the progress dialog is cancelled
   * and in onDestroy, and cleared in showTrackInfo once results arrive.
   */
  TrackInfoTask infoTask;
  /**
   * URL compared by differsFromLastHtml; a live stream whose URL equals it skips the stream fetch
   * and shows empty data. The volatile keyword makes a write from another thread visible to
   * main-thread reads.
   */
  volatile String lastBadHtml;
  private int toolbarColor;
  
  /**
   * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
   * the middle part is "Song (A, 1999)", and the URL is appended after a space when shouldShareUrl
   * holds. An item without a title falls back to its URL alone; the result is always passed
   * through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String nowPlayingText = "";
    if (paramAudioItem != null)
    {
      String localTitle = paramAudioItem.title;
      if ((localTitle != null) && (localTitle.length() > 0))
      {
        String localArtist = paramAudioItem.artist;
        String localAlbum = paramAudioItem.album;
        String localYear = paramAudioItem.year;
        boolean hasArtist = (localArtist != null) && (localArtist.length() > 0);
        boolean hasAlbum = (localAlbum != null) && (localAlbum.length() > 0);
        boolean hasYear = (localYear != null) && (localYear.length() > 0);
        // The parenthesised part appears only when at least one of artist, album and year is
        // non-empty, and the present fields are joined with ", " in that fixed order.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String localText = localTitle + " (";
          if (hasArtist)
          {
            localText = localText + localArtist;
            if (hasAlbum) {
              localText = localText + ", " + localAlbum;
            }
            if (hasYear) {
              localText = localText + ", " + localYear;
            }
          }
          else if (hasAlbum)
          {
            localText = localText + localAlbum;
            if (hasYear) {
              localText = localText + ", " + localYear;
            }
          }
          else if (hasYear)
          {
            localText = localText + localYear;
          }
          localTitle = localText + ")";
        }
        // The title is non-empty on this path, so the ternary always adds the space before the
        // URL; the localTitle branch without the space only matters if that check changes.
        if (paramAudioItem.shouldShareUrl()) {
          nowPlayingText = (localTitle.length() > 0 ? localTitle + " " : localTitle) + paramAudioItem.url;
        } else {
          nowPlayingText = localTitle;
        }
      }
      else if ((paramAudioItem.url != null) && (paramAudioItem.url.length() > 0))
      {
        // A titleless item shares its URL whether or not shouldShareUrl holds. With neither title
        // nor URL, the formatted string receives an empty argument.
        nowPlayingText = paramAudioItem.url;
      }
    }
    // The listening_to resource takes one format argument, so every non-null return already
    // carries the wrapper text.
    return getString(R.string.listening_to, nowPlayingText);
  }
  
  /**
   * requestCode is 1 ringtone, 2 notification or 3 alarm, and trackIndex is the playlist index of
   * the chosen track. Both are stored first because the permission answer arrives later in
   * onRequestPermissionsResult, which reads them back.
   */
  private void requestStorageThenSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    // When storage permission is already held, the request is fulfilled at once through the switch
    // below and the pending pair is cleared there.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When Android says a rationale should be shown, the user sees the explanation first. Only
      // its OK button issues the permission request, reusing pendingRequestCode as the request
      // code so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int button)
          {
            // Any other button, or cancelling, discards the pending request so a later grant cannot
            // set a stale track.
            switch (button)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audioplayer_1607014724_c2e4fbe588.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default: 
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult under request code 1, 2 or 3. The pending
      // pair is kept set until then because that callback reads the track index back from it.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
    // TYPE_ALARM.
    switch (requestCode)
    {
    case 1: 
      setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    // Cleared only on the direct path; the two permission-request branches return earlier and
    // leave the pair for the callback.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  /**
   * Asks the playlist manager service to load this screen's saved JSON file if it is no older than
   * maxAgeMillis. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver expands the playlist from resources on the second.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.LOAD", null, this, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014724_c2e4fbe588_playlist.json");
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }
  
  /**
   * Receives finished track details. It drops the task state at once, then posts to the handler so
   * the progress dialog 3 is removed and the info dialog 2 is shown on the handler's thread. The
   * scroll offset is reset so fresh details open at the top.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final AudioData paramAudioData)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      // removeDialog(3) discards the managed progress dialog instead of hiding it, so the next
      // request rebuilds it and onPrepareDialog starts a new fetch.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillStreamInfo(paramAudioItem, paramAudioData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastHtml(paramAudioItem.url);
        }
      });
    }
  }
  
  /**
   * Copies one item's details into the track-info fields that onPrepareDialog displays. Artist,
   * album and year are always emptied here, so those sections stay hidden for items shown through
   * this path.
   */
  private void fillStreamInfo(AudioItem paramAudioItem, AudioData paramAudioData)
  {
    String shoutcastText;
    // AudioData.empty() is compared by reference, so only that shared empty instance counts as
    // having no stream data.
    if ((paramAudioData != null) && (paramAudioData != AudioData.empty()))
    {
      String localSeparator = System.getProperty("line.separator");
      trackInfoTitle = (paramAudioData.getServerName().length() > 0 ? paramAudioItem.title + localSeparator + localSeparator + paramAudioData.getServerName() : paramAudioItem.title);
      shoutcastText = new StringBuilder()
        .append(getString(paramAudioData.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(localSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramAudioData.currentListeners), Integer.valueOf(paramAudioData.uniqueListeners))).append(localSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramAudioData.peakListeners))).append(localSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramAudioData.maxListeners))).append(localSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramAudioData.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      shoutcastText = "";
    }
    // With stream data, shoutcastText has five lines: status, current and unique listeners, peak,
    // maximum and bitrate. The title gains the server name after a blank line unless that name is
    // empty, in which case it is the item title alone.
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Tints the shuffle indicator. SEQUENTIAL resets the drawable and uses the inactive icon colour,
   * while SHUFFLE keeps the current drawable and uses the accent colour; the default branch covers
   * any other enum value.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode paramPlaylistMode)
  {
    ImageButton localImageButton = findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramPlaylistMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = iconColor;
        break;
      case SHUFFLE: 
        color = accentColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both the activity playlist and the service playlist, redraws the
   * icon, persists the choice and optionally toasts it.
   */
  private void setShuffleMode(Playlist.PlaylistMode paramPlaylistMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = paramPlaylistMode;
      if (paramPlaylistMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramPlaylistMode;
      // When the service already holds the very same Playlist object, it was shuffled just above,
      // so it is not shuffled a second time.
      if ((paramPlaylistMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!localPlaylist.isSameInstance(playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramPlaylistMode);
    // The mode is stored by enum name under PLAYLIST_MODE, which getSavedShuffle turns back with
    // valueOf; commit writes synchronously before returning.
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
        localEditor.commit();
      }
    }
    // Menu selections pass null, so only the indicator button produces a toast.
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }
  
  /**
   * Tints the repeat indicator. ONE_TRACK switches to the repeat-one drawable, OFF uses the
   * inactive colour, and the default branch covers any other enum value.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = iconColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a repeat mode. The service receives it through setRepeatMode while the local playlist
   * field is set directly, then the icon is redrawn, the choice is persisted and a toast is shown.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String toastText)
  {
    // The service is updated even when it plays another screen's playlist; setRepeatMode does not
    // check isCurrentPlaying.
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }
  
  /**
   * Both buttons get the same click listener, so listeners must tell OK from Cancel by the button
   * argument. Back or an outside tap reaches only the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause is shown only while playing from this
   * activity's playlist.
   */
  private void updatePlayPauseVisibility(boolean playing)
  {
    boolean showPause = (playing) && (isCurrentPlaying());
    // Buttons are looked up lazily and cached, because this can run from a broadcast before
    // onCreate's own lookup has been reused.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Returns false when the cache service is not bound or the path is null or empty. Otherwise the
   * service maps the path to a file location and the file's existence on disk decides the result.
   */
  private boolean cachedFileExists(String paramString)
  {
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getFilePath(paramString)).exists());
  }
  
  /**
   * A null URL gives false, so a live stream with no URL goes straight to the empty-data dialog in
   * onPrepareDialog.
   */
  private boolean differsFromLastHtml(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }
  
  /**
   * Stores the request like requestStorageThenSet, then asks the user to open the system
   * write-settings screen for this package. That screen returns through onActivityResult with
   * request code 50, which continues to the storage permission step.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int button)
      {
        switch (button)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
          // Request code 50 is the one onActivityResult matches to resume the pending ringtone
          // request.
          startActivityForResult(localIntent, 50);
          return;
        default: 
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service while keeping its current track. The
   * method returns early, leaving the service alone, when the service holds a different list,
   * judged by isSame. It is called after the playlist field was already set to the same object as
   * the parameter.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        // Playlist.prepare() is invoked before the comparisons that follow, so they see its
        // effects.
        Playlist.prepare();
        // When the lists already match, the index search is skipped and only the playback state
        // and the hand-over below run.
        if (!localPlaylist.matches(playlist))
        {
          if (!localPlaylist.isSame(paramPlaylist)) {
            return;
          }
          // The service list's current index is trusted only while its item is the service's
          // current item. Otherwise the item is searched in the new list by identity, then by URL.
          // Example: the playing track sat at index 3, the new list has one extra entry before it,
          // and indexOf finds 4.
          int currentIndex = localPlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              currentIndex = paramPlaylist.indexOf(localAudioItem);
              if (currentIndex == -1) {
                currentIndex = paramPlaylist.indexOfUrl(localAudioItem.url);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (paramPlaylist.isValidIndex(currentIndex)) {
            paramPlaylist.setCurrentIndex(currentIndex);
          }
        }
        paramPlaylist.playbackState = audioService.getState();
      }
      // Reached when the service had no playlist, or had a matching or same list, so the new
      // object replaces the service's copy and both now share it.
      audioService.setPlaylist(paramPlaylist);
      audioService.trackIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored. The cached toast is created once with empty text and then
   * retexted, so a newer message replaces an older one still on screen.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Picks the accent and icon colours and tints every music control with them. It is called from
   * onCreate with -1 and again when the toolbar swatch is ready.
   */
  private void applyColorTheme(int color)
  {
    // -1 asks for the toolbar theme's primary colour. If no toolbar theme attribute resolves,
    // accentColor keeps its previous value.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, toolbarTheme));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    // iconColor defaults to the accent. With a toolbar theme it becomes that theme's secondary
    // colour, with the accent passed in as the fallback.
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      iconColor = ThemeUtils.secondaryColor(ThemeUtils.themeFor(this, toolbarTheme), accentColor);
    }
    Object view = findViewById(R.id.play);
    if (view != null) {
      ((ImageView)view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.pause);
    if (view != null) {
      ((ImageView)view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.track_title);
    if (view != null) {
      ((TextView)view).setTextColor(accentColor);
    }
    view = findViewById(R.id.time_current);
    if (view != null) {
      ((TextView)view).setTextColor(accentColor);
    }
    view = findViewById(R.id.prev);
    if (view != null) {
      ((ImageView)view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      ((ImageView)view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      ((ImageView)view).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      ((ImageView)view).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.time_total);
    if (view != null) {
      ((TextView)view).setTextColor(accentColor);
    }
  }
  
  /**
   * Checks run in this order: external storage, playlist, valid index, live stream, ringtone
   * support. Each failure shows a long toast and stops.
   */
  private void setAsSoundType(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(trackIndex)) {
          localAudioItem = playlist.getItem(trackIndex);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          // Live streams have no file to install, so they are rejected before any service is
          // started.
          if (localAudioItem.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!canUseRingtone()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type, and reports back with the RINGTONE_SET or ERROR broadcasts that onStart
          // registers for.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  /**
   * Makes trackIndex current in the activity playlist, hands the whole playlist to the service and
   * sends a play intent carrying the index. It does nothing when the adapter has no item at that
   * index or the service reference is null.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The adapter's item check guards the index before it goes to the service. Example: an index
    // beyond the list gives no item, so no play intent is sent.
    PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((localAdapter != null ? localAdapter.getItem(trackIndex) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setResume(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", trackIndex);
      startService(localIntent);
      // Dropping the cached title view makes updatePlayerControls treat the title as unset and
      // copy the new track title from the service.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        // Binding here covers a click that arrives before the onStart binding has completed.
        bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * Lowercasing "Audio" gives the event name "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
   * throws.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameRes;
    switch (soundType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      nameRes = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      nameRes = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      nameRes = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameRes);
  }
  
  /**
   * The text is stored even when the title view cannot be found, so it can still be saved for
   * rotation and compared in later updates.
   */
  private void setTrackTitle(String title)
  {
    trackStatusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Starts a background expansion of the playlist from the track resource arrays. An empty
   * playlist shell with this screen's key, type, effective modes and owner is published to
   * PlaylistManager first, and the resource ids travel in the intent.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class);
    Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
    localExpander.key = "Audioplayer_1607014724_c2e4fbe588/playlist_6";
    localExpander.type = Playlist.PlaylistType.AUTOMATIC;
    localExpander.shuffleMode = getEffectiveShuffle();
    localExpander.repeatMode = getEffectiveRepeat();
    localExpander.owner = getClass().getName();
    // The shell carries the same key that onCreate uses for the non-expandable build, so both
    // paths identify the same playlist.
    Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(localExpander.build());
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_files);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_titles);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_descriptions);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_types);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014724_c2e4fbe588_playlist.json");
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // The refresh progress stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status and hides it.
    showRefreshAction();
  }
  
  /**
   * Auto-play may start only while the service is still loading, or is paused on a different
   * playlist, so a track that is already playing is never restarted.
   */
  private boolean mayAutoPlay()
  {
    return (audioService.isLoading()) || ((audioService.isPaused()) && (!playlist.isSame(audioService.getPlaylist())));
  }
  
  /**
   * Creates the list adapter on first use, with this activity as both click and context-menu
   * listener, and afterwards only swaps its playlist. The saved scroll position is restored each
   * time.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607014724_c2e4fbe588));
    }
    else
    {
      PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.setPlaylist(playlist);
      }
    }
    // The position comes from the activity-private preferences written by saveListPosition, so
    // rows refreshed after a reload return to where the user left them.
    restoreListPosition();
    // The auto-play rules here repeat those in onServiceConnected. Whichever of the two first
    // finds both a playlist and a service consumes the launch request and clears the flags.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        if (mayAutoPlay()) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoStartPending) {
          return;
        }
        if (mayAutoPlay()) {
          playTrack(0);
        }
      }
      // Reached after either branch has considered a request. When nothing was pending, the method
      // returned earlier.
      autoStartPending = false;
    }
  }
  
  /**
   * A named preferences file holding the shuffle and repeat choices. It is separate from
   * getPreferences, which is tied to this activity class and holds the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * getSavedRepeat returns OFF as its default whenever the preferences object exists. The
   * playlist, service and OFF fallbacks below therefore apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getEffectiveRepeat()
  {
    Playlist.RepeatMode localRepeatMode = getSavedRepeat();
    if (localRepeatMode == null)
    {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getDefaultRepeat();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  private Playlist.PlaylistMode getEffectiveShuffle()
  {
    Playlist.PlaylistMode localPlaylistMode = getSavedShuffle();
    if (localPlaylistMode == null)
    {
      if (playlist != null) {
        localPlaylistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        localPlaylistMode = audioService.getDefaultShuffle();
      } else {
        localPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return localPlaylistMode;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant name;
   * setRepeatMode writes values with name(), which keeps them valid.
   */
  private Playlist.RepeatMode getSavedRepeat()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.PlaylistMode getSavedShuffle()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.PlaylistMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls to the saved first-visible row; 0 is used when nothing was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // When no row is fully visible, 0 is stored instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // Alongside the scroll index, the playback state name and current track index are
            // written into the same activity-private preferences.
            localEditor.putString("playerState", playlist.playbackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped. A
   * null service playlist gives false only if isSame returns false for null.
   */
  private boolean isCurrentPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist()));
  }
  
  /**
   * Below API 23 (Marshmallow) there is no runtime write-settings grant, so the check passes at
   * once.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A missing TelephonyManager is treated as able to ring.
   */
  private boolean canUseRingtone()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Only the exact "mounted" state counts; a read-only mount is reported as a different state and
   * fails this check.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Replaces the refresh item with an indeterminate progress view. Without a menu item yet, it
   * records the request for onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    boolean progressPending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      // Remember to start the progress once the menu item exists
      progressPending = true;
    }
    startProgressPending = progressPending;
  }
  
  /**
   * Restores the normal refresh icon and clears the pending flag, so a menu created later does not
   * start the progress view again.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
    }
    startProgressPending = false;
  }
  
  /**
   * Rebuilds the control strip from the service. When the service plays this screen's list, it
   * shows duration, position, title and the matching play or pause button, and starts the
   * once-a-second updater. Otherwise it resets everything to the no-track state and redraws the
   * list rows.
   */
  private void updatePlayerControls()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The seek bar is re-found on every call because onStop clears the field.
      if ((audioService != null) && (isCurrentPlaying()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the current one only when the view was dropped, no title
          // was set, or the title is the no_track text. A title set by a now-playing broadcast is
          // otherwise kept.
          if ((trackTitleView == null) || (trackStatusText == null) || (trackStatusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Another updater is posted only while playing; a paused service leaves the labels
          // frozen at the position read above.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is attached on every call. It seeks only for user drags and only while
        // this screen's list is in the service, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isCurrentPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar) {}
        });
        updatePlayPauseVisibility(audioService.isPlaying());
        return;
      }
      // This reset path runs when there is no service reference or the service holds another
      // playlist.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseVisibility(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeBlink();
      RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Publishes the activity playlist as PlaylistManager's current playlist, then asks the manager
   * service to save it to this screen's JSON file.
   */
  private void savePlaylistFile()
  {
    Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.SAVE", null, this, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014724_c2e4fbe588_playlist.json");
    Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  /**
   * Both icons come from the effective modes, so the persisted choice wins over the playlist's own
   * fields.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getEffectiveShuffle());
    updateRepeatIcon(getEffectiveRepeat());
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void startTimeBlink()
  {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }
  
  /**
   * Nothing happens while the time view has not been found yet; otherwise the blinker stops and
   * the label is left visible.
   */
  private void resetTimeBlink()
  {
    if ((timeBlinker != null) && (currentTimeView != null))
    {
      timeBlinker.reset();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other row is played
   * straight away through playTrack.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-row context menu. The group id names the action and the item id carries the
   * track index, and onContextItemSelected reads both back. Nothing is added for an invalid index.
   */
  @Override
  public final void onCreateListContextMenu(ContextMenu paramContextMenu, int trackIndex)
  {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      AudioItem localAudioItem = playlist.getItem(trackIndex);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Group 6 is the track-info entry; it is offered only when the index resolves to an item.
        paramContextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires canUseRingtone, which hides it on devices without a phone
      // radio, while notification and alarm sounds are offered anyway.
      if ((ringtoneAllowed) && (canUseRingtone())) {
        paramContextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        paramContextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        paramContextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        paramContextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1607014724_c2e4fbe588_activity_title);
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
    // Reachability of the parent screen is delegated to the shared navigation helper with the
    // "material" style name.
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsThenSet. If writing is now allowed, the request continues to the storage
   * permission step with the stored pair; otherwise the pair is discarded.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // Returning from the write settings screen
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          requestStorageThenSet(pendingRequestCode, pendingRingtoneType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    // The superclass sees every result, including code 50, after this handling.
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the control-strip buttons. Play, pause and stop go to the service as intents; previous
   * and next either drive the service or move the local cursor; the two indicators cycle the
   * shuffle and repeat modes.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int viewId = paramView.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          // Play first hands this screen's playlist to the service, so pressing play takes over
          // from any other list the service was playing.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The current index of the activity playlist is sent, or 0 when there is no playlist.
          localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev)
      {
        // When the service plays this list, it moves the track itself. Otherwise only the local
        // cursor moves and the rows are redrawn, without starting playback.
        if (isCurrentPlaying())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.next)
      {
        if (isCurrentPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Shuffle is a two-state toggle read from the effective mode, so it follows the persisted
        // choice rather than the button's tint.
        if (getEffectiveShuffle() == Playlist.PlaylistMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (getEffectiveRepeat())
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
  }
  
  /**
   * Dispatches context-menu actions by group id, with the track index carried as the item id.
   * Groups that are not recognised, and items whose id is -1, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int trackIndex = paramMenuItem.getItemId();
    // An item id of -1 carries no track index, so such items are left to the superclass.
    if (trackIndex == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int group = paramMenuItem.getGroupId();
    // Track info only stores the item and shows progress dialog 3; the fetch itself starts in
    // onPrepareDialog, which runs each time that dialog is shown.
    if (group == 6)
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if (localAudioItem != null)
        {
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (group)
    {
    // For groups 1 to 3, a missing write-settings grant is requested first, and storage permission
    // is checked only after that.
    case 1: 
      if (ringtoneAllowed)
      {
        if (canWriteSettings()) {
          requestStorageThenSet(1, trackIndex);
        } else {
          requestWriteSettingsThenSet(1, trackIndex);
        }
      }
      break;
    case 2: 
      if (notificationAllowed)
      {
        if (canWriteSettings()) {
          requestStorageThenSet(2, trackIndex);
        } else {
          requestWriteSettingsThenSet(2, trackIndex);
        }
      }
      break;
    case 3: 
      if (alarmAllowed)
      {
        if (canWriteSettings()) {
          requestStorageThenSet(3, trackIndex);
        } else {
          requestWriteSettingsThenSet(3, trackIndex);
        }
      }
      break;
    // Sharing uses buildNowPlayingText for the chosen row rather than the track currently playing.
    case 4: 
      if (shareAllowed)
      {
        Intent localIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null)
          {
            String shareText = buildNowPlayingText(localAudioItem);
            // The app-title fallback applies only when the built text is empty.
            String localText = shareText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, accentTheme)) : shareText;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", localText);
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
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      break;
    // Group 11 downloads a track and then plays it. A play intent for this track and playlist is
    // wrapped in a PendingIntent and handed to the cache service, which fires it when the download
    // is done.
    case 11: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from PendingIntentIds.nextId.
          // PendingIntent matching ignores extras, so equal codes would make two downloads share
          // one intent.
          int requestCode = PendingIntentIds.nextId();
          Playlist localPlaylist = playlist;
          String title = localAudioItem.title;
          Intent localPlayIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
          localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", trackIndex);
          localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
          }
          Intent localLoadIntent = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.createLoadIntent(this, "Audioplayer_1607014724_c2e4fbe588_playlist.json");
          // The nested load intent is passed along with the play intent; it names this screen's
          // playlist file through createLoadIntent.
          localPlayIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.nextId(), localLoadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
          if (localPendingIntent != null)
          {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent with the autoplay intent attached.
            if (audioCacheService != null)
            {
              audioCacheService.download(localAudioItem.url, false, true, localPendingIntent);
            }
            else
            {
              Intent localDownloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localDownloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", localAudioItem.url);
              localDownloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
              localDownloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localDownloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 downloads without playing, and is skipped for live streams and items that are not
    // downloadable.
    case 12: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", localAudioItem.url);
            localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
            startService(localIntent);
          }
          else
          {
            audioCacheService.download(localAudioItem.url);
          }
        }
      }
      break;
    // Group 13 cancels a download only through a bound cache service; with no binding the cancel
    // is dropped.
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if (localAudioItem != null) {
          audioCacheService.cancelDownload(localAudioItem.url);
        }
      }
      break;
    // Groups 14 and 15 both play the row.
    case 14: 
    case 15: 
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Groups 16 and 17 pause or stop only when this row is the service's playing item in this
    // screen's list.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())) && (playlist.isItemPlaying(trackIndex)))
      {
        audioService.trackIndex = 0;
        audioService.setResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())) && (playlist.isItemPlaying(trackIndex)))
      {
        audioService.trackIndex = 0;
        audioService.setResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Group 18 restarts a track from the beginning. A playing row is seeked to 0 and its stored
    // progress reset, while another row only has its stored progress reset, which needs a bound
    // cache service. Rows are redrawn when either change happened.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isItemPlaying(trackIndex)))
        {
          audioService.trackIndex = 0;
          audioService.setResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Group 19 deletes the cached file, directly through a bound service or by a DELETE intent
    // otherwise.
    case 19: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if (localAudioItem != null)
        {
          if (audioCacheService == null)
          {
            Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", localAudioItem.url);
            startService(localIntent);
          }
          else
          {
            audioCacheService.deleteCachedFile(localAudioItem.url);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Sets up the controls and list, restores rotation state, reads launch extras, then chooses
   * where the playlist comes from. The playlist itself may arrive later through
   * PlaylistManagerReceiver, so nothing here can assume it is set.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1607014724_c2e4fbe588_activity_title);
    // The music controls come from a ViewStub inflated here; if inflation yields no view, the stub
    // is hidden.
    ViewStub localViewStub = findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated layout keeps the id set in music_controls.
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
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
    ImageButton button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The recycler view must exist in the layout; unlike the buttons it is used without a null
    // check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentTheme == -1) {
      accentTheme = AppTitles.getAccentTheme(this);
    }
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      // restoringTrackInfo also becomes true when a detail fetch was pending, and that shortens
      // the playlist load age below.
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // These keys must match those written in onSaveInstanceState exactly, including
      // "LastBad7Html".
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      trackStatusText = paramBundle.getString("StatusText");
      if (trackStatusText != null) {
        setTrackTitle(trackStatusText);
      }
      startProgressPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      needsRefresh = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    boolean fromNotification;
    if (localIntent != null)
    {
      // -1 means no track was requested by the launching intent.
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = localIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Example: a first launch from the app list gives true, while a rotation or a launch with
    // fromNotification gives false.
    autoStartPending = ((paramBundle == null) && (!fromNotification));
    // Playlist work is requested here only while the manager is idle. Otherwise its running load
    // or expansion will still broadcast the result, and only the flags and the progress view are
    // set up.
    if (!Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014724_c2e4fbe588_track_types, R.array.Audioplayer_1607014724_c2e4fbe588_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        // The saved file is accepted if it is at most 86,400,000 ms (one day) old. A max age of 0
        // is passed while the track-info dialog is shown or being restored.
        loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // persisted modes, so the list can be shown at once.
        Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
        localExpander.key = "Audioplayer_1607014724_c2e4fbe588/playlist_6";
        localExpander.fromResources(this, R.array.Audioplayer_1607014724_c2e4fbe588_track_files, R.array.Audioplayer_1607014724_c2e4fbe588_track_titles, R.array.Audioplayer_1607014724_c2e4fbe588_track_descriptions, R.array.Audioplayer_1607014724_c2e4fbe588_track_types);
        localExpander.type = Playlist.PlaylistType.AUTOMATIC;
        localExpander.shuffleMode = getEffectiveShuffle();
        localExpander.repeatMode = getEffectiveRepeat();
        localExpander.owner = getClass().getName();
        playlist = localExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      // Flags are recomputed only on a fresh start; after rotation the restored values are kept.
      if (paramBundle == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014724_c2e4fbe588_track_types, R.array.Audioplayer_1607014724_c2e4fbe588_track_files);
        playlistExpandable = expandable;
        needsRefresh = expandable;
      }
      if (Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys change playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The display rotation is captured once when the activity is created.
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
    // -1 makes applyColorTheme use the toolbar theme's colours until a swatch arrives in
    // onToolbarSwatchReady.
    applyColorTheme(-1);
  }
  
  /**
   * Creates the two managed dialogs: 2 shows track details and 3 shows progress while they load.
   * Managed dialogs are created once and refreshed in onPrepareDialog before each show.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog localDialog;
    switch (dialogId)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int button)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog cancels the running fetch and discards the dialog, so
          // the next request starts cleanly.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      localDialog = super.onCreateDialog(dialogId);
      break;
    }
    return localDialog;
  }
  
  /**
   * The refresh item is kept only for expandable playlists, and a progress start requested earlier
   * is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (shareOptionAllowed)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item stays only when needsRefresh is set. A progress start requested before the
    // menu existed is applied here.
    if (needsRefresh)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Stops any detail fetch and drops the service reference. Unbinding and receiver removal already
   * happen in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. The refresh item saves the scroll position before expanding, the
   * repeat items need a playlist, and share composes text from the service or from the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      // With no current track, a toast is shown instead of scrolling.
      if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // The service's current title is preferred. Example: title "Song" and an item that shares its
    // URL give the listening_to text for "Song" plus a space and the URL.
    case R.id.share: 
      String shareText = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String localTitle = audioService.getTrackTitle();
        if ((localTitle != null) && (localTitle.length() > 0) && (!localTitle.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, localTitle);
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.shouldShareUrl()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.url;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      // The app title is used when neither the service nor the playlist produced text.
      String localText = shareText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, accentTheme)) : shareText;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", localText);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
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
    return (handled) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  /**
   * The scroll position is saved on every pause, so refreshAdapter can restore it after a reload.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  /**
   * Prepares dialog 2 by filling each detail section, hiding heading, divider and text for an
   * empty section. Preparing dialog 3 starts the matching background fetch, whose result comes
   * back through showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog paramDialog)
  {
    super.onPrepareDialog(dialogId, paramDialog);
    if (dialogId == 2)
    {
      // Sections are filled only while showingTrackInfo is set and the dialog view exists;
      // otherwise the dialog keeps its old content.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView localTitleView = trackInfoView.findViewById(R.id.title_text);
        if (localTitleView != null) {
          localTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localHeading = trackInfoView.findViewById(R.id.artist_heading);
        View localLine = trackInfoView.findViewById(R.id.artist_line);
        TextView localText = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.VISIBLE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.VISIBLE);
          }
          if (localText != null)
          {
            localText.setText(trackInfoArtist);
            localText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.GONE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.GONE);
          }
          if (localText != null) {
            localText.setVisibility(View.GONE);
          }
        }
        localHeading = trackInfoView.findViewById(R.id.album_heading);
        localLine = trackInfoView.findViewById(R.id.album_line);
        localText = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.VISIBLE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.VISIBLE);
          }
          if (localText != null)
          {
            localText.setText(trackInfoAlbum);
            localText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.GONE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.GONE);
          }
          if (localText != null) {
            localText.setVisibility(View.GONE);
          }
        }
        localHeading = trackInfoView.findViewById(R.id.year_heading);
        localLine = trackInfoView.findViewById(R.id.year_line);
        localText = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.VISIBLE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.VISIBLE);
          }
          if (localText != null)
          {
            localText.setText(trackInfoYear);
            localText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.GONE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.GONE);
          }
          if (localText != null) {
            localText.setVisibility(View.GONE);
          }
        }
        localHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        localLine = trackInfoView.findViewById(R.id.shoutcast_line);
        localText = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.VISIBLE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.VISIBLE);
          }
          if (localText != null)
          {
            localText.setText(trackInfoShoutcast);
            localText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.GONE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.GONE);
          }
          if (localText != null) {
            localText.setVisibility(View.GONE);
          }
        }
        localHeading = trackInfoView.findViewById(R.id.description_heading);
        localLine = trackInfoView.findViewById(R.id.description_line);
        localText = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.VISIBLE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.VISIBLE);
          }
          if (localText != null)
          {
            localText.setText(trackInfoDescription);
            localText.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the description has been laid out; an earlier
            // scrollTo would be clamped to the old content height.
            final ScrollView localScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localHeading != null) {
            localHeading.setVisibility(View.GONE);
          }
          if (localLine != null) {
            localLine.setVisibility(View.GONE);
          }
          if (localText != null) {
            localText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (dialogId == 3)
    {
      // The pending item decides which fetch runs: stream data for live streams, asset details for
      // packaged files and file details otherwise.
      AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.trackType.isLiveStream())
        {
          // A live stream whose URL equals lastBadHtml gets no new fetch and is shown at once with
          // empty stream data.
          if (differsFromLastHtml(localAudioItem.url))
          {
            pendingItem = localAudioItem;
            AudioItemLoadListener localListener = new AudioItemLoadListener(this, localAudioItem);
            StreamInfoTask localStreamTask = new StreamInfoTask(localListener);
            infoTask = localStreamTask;
            localStreamTask.execute(new String[] { localAudioItem.url });
            return;
          }
          showTrackInfo(localAudioItem, AudioData.empty());
          return;
        }
        pendingItem = localAudioItem;
        AudioItemInfoCallback localCallback = new AudioItemInfoCallback(this, localAudioItem);
        // Assets are opened through the AssetManager, so their details are read from a file
        // descriptor rather than from a URL.
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetTask = new AssetInfoTask(localCallback);
          infoTask = localAssetTask;
          try
          {
            String url = localAudioItem.url;
            String localFolder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and url "a.mp3" give "music/a.mp3", while a null or empty
            // folder uses "a.mp3" alone.
            String localPath = (localFolder != null) && (!"".equals(localFolder)) ? localFolder + "/" + url : url;
            localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // When the asset cannot be opened, the fetch state is cleared and a runnable is posted
            // with the item.
            localIOException.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new AudioItemInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        FileInfoTask localFileTask = new FileInfoTask(localCallback);
        infoTask = localFileTask;
        localFileTask.execute(new String[] { localAudioItem.url });
        return;
      }
      // Without a pending item, an error runnable is posted instead of starting any fetch.
      if (handler != null) {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  /**
   * Checks the shuffle and repeat submenu entries that match the effective modes each time the
   * menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        MenuItem localChecked = localSubMenu.findItem(getEffectiveShuffle() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localChecked != null) {
          localChecked.setChecked(true);
        }
      }
    }
    localMenuItem = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        // OFF is the starting choice, and the default branch keeps it for any mode that is not
        // ONE_TRACK or ALL_TRACKS.
        int checkedId = R.id.repeat_mode_off;
        switch (getEffectiveRepeat())
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localChecked = localSubMenu.findItem(checkedId);
        if (localChecked != null) {
          localChecked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The pending pair is cleared on every path, including codes handled by the superclass.
    switch (requestCode)
    {
    case 1: 
      // The grant is read from the first result only, and the stored track index is applied with
      // the type chosen by the request code.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSoundType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSoundType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSoundType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  /**
   * For expandable playlists, returning to the screen refreshes the list. After an expansion it
   * expands again, and after a save it reloads the file with a one-day max age; other statuses do
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localStatus = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getStatus(this);
      if (localStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change that keeps the instance; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the rotation state that onCreate reads back, under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog only while it is showing; otherwise the last
    // known value is saved.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
    paramBundle.putBoolean("NeedRefreshAction", needsRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", trackStatusText);
  }
  
  /**
   * Binds to the audio service and registers the three local receivers, then redraws the controls.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // The player type is re-read from preferences on every start, so a change made on another
    // screen applies when returning.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding is skipped while a connection exists or is pending. The START action and player type
    // 0 go with the bind intent.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
      bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    // Each receiver is created and registered only once per start, and onStop unregisters it and
    // sets it to null. LocalBroadcastManager delivers only broadcasts sent within this process.
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }
    // Called before the bind completes, so with no service reference yet it shows the no-track
    // state. onServiceConnected repeats it once the service arrives.
    updatePlayerControls();
  }
  
  /**
   * Reverses onStart. It saves an expandable playlist, cancels the sync task, unbinds, unregisters
   * the receivers, and drops cached views and progress.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // The save is skipped while the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (syncTask != null)
    {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Unbinding covers a connection that is still pending as well as an established one, and both
    // flags are cleared so onStart binds again.
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Setting each receiver to null lets onStart register a fresh one next time.
    if (audioServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The blink is reset while the time view is still cached, because resetTimeBlink does nothing
    // without it.
    resetTimeBlink();
    // Cached views are dropped so the next lookups find them again; clearing seekBar also ends the
    // once-a-second updater.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }
  
  /**
   * A toolbar colour of -1 leaves the control strip background as it is.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchToolbarColor, int swatchAccentColor)
  {
    if (swatchToolbarColor != -1)
    {
      toolbarColor = swatchToolbarColor;
      LinearLayout localLinearLayout = findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    // The swatch accent is passed on unchanged; -1 there makes applyColorTheme fall back to the
    // toolbar theme colours.
    applyColorTheme(swatchAccentColor);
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies loaded or expanded playlists. updateService decides whether the service also receives
   * the new list: only when the service has no playlist or has the same one, so another screen's
   * playback is not replaced.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // updateService starts true and is cleared for the loaded and expanded cases when the
      // service holds another screen's list.
      String action = paramIntent.getAction();
      boolean updateService = true;
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is decided before the playlist field is replaced, so the service list is compared
        // with the old playlist. A missing service reference also clears the flag.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSame(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getEffectiveRepeat();
        Playlist.PlaylistMode localPlaylistMode = getEffectiveShuffle();
        // The persisted modes override those in the loaded file; they are read before the field is
        // replaced so the fallbacks still see the old playlist.
        Playlist localPlaylist = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localPlaylistMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          // The loaded list is written back to its file right after it is installed.
          savePlaylistFile();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updatePlayerControls();
          if ((audioService != null) && (isCurrentPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
        return;
      }
      // No usable saved file was found, so the playlist is rebuilt from the resource arrays.
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Expansion follows the same reconciliation as loading but does not save the file here;
        // the expander was told to save after expanding.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSame(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getEffectiveRepeat();
        Playlist.PlaylistMode localPlaylistMode = getEffectiveShuffle();
        Playlist localPlaylist = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localPlaylistMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // Hiding the progress runs even when no playlist came back.
        hideRefreshAction();
        return;
      }
      // PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status is handled, by
      // hiding the progress view, and valueOf throws if the status text is not a PlaylistStatus
      // constant.
      if ((!"com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String localStatusText = paramIntent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
        if (localStatusText != null)
        {
          PlaylistStatus localStatus = PlaylistStatus.valueOf(localStatusText);
          switch (localStatus)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Mirrors service broadcasts in the controls, but only while the service holds this screen's
   * playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Every action is ignored when the service plays another playlist, so the controls keep
      // their no-track state then.
      if (!isCurrentPlaying()) {
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action))
      {
        String localState = paramIntent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
        paramIntent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
        // The state extra is turned into the enum with valueOf, which throws when the extra is
        // missing or unknown.
        switch (AudioService.PlaybackState.valueOf(localState))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          updatePlayPauseVisibility(true);
          resetTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // On Stopped, the title is blanked unless it already shows the no_track text.
        case Stopped: 
          resetSeekBar();
          updatePlayPauseVisibility(false);
          resetTimeBlink();
          if ((trackStatusText != null) && (!trackStatusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlayerControls();
          updatePlayPauseVisibility(true);
          resetTimeBlink();
          break;
        case Paused: 
          updatePlayPauseVisibility(false);
          startTimeBlink();
          break;
        default: 
          break;
        }
        // Rows are redrawn after any state change so they can show the playing item.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates move the seek bar and label only while the seek bar is cached; a
        // missing extra gives 0.
        if (seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      // An empty now-playing text becomes no_track. A non-empty text is blanked when the service
      // is stopped and the title is not the no_track text.
      if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String localText = paramIntent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
        if ((localText != null) && (localText.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (trackStatusText != null) && (!trackStatusText.equals(getString(R.string.no_track)))) {
            localText = "";
          }
        }
        else
        {
          localText = getString(R.string.no_track);
        }
        setTrackTitle(localText);
        return;
      }
      // TRACK_CHANGED needs no action; an ERROR message replaces the title when present.
      if ((!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)) && ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)))
      {
        String localError = paramIntent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
        if (localError != null) {
          setTrackTitle(localError);
        }
      }
    }
  }
  
  /**
   * Background pass that brings the cache state of every playlist item in line with the network
   * and with playback. It returns whether anything changed, and onPostExecute then redraws the
   * list. The loop checks isCancelled for each item, so cancel from onStop stops it between items.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audioplayer_1607014724_c2e4fbe588 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      // The work needs both a playlist and the cache service; without them nothing changes and
      // false is returned.
      if ((localPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean onWifi = NetworkUtils.isWifi();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean sameAsServicePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          // With another list in the service, the current item is AudioItem.empty(), so the
          // isCurrent test below uses the empty item.
          AudioItem localCurrent = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          // This loop adds playback-driven states to the rules used by the loop without a service
          // further down.
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              boolean isCurrent = localAudioItem.matches(localCurrent);
              if (activity.audioCacheService.isCached(url))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                // Offline items are marked not dirty unless the device is on Wi-Fi and the file
                // exists.
                if (localCacheItem.keepOffline)
                {
                  if (!((onWifi) && (activity.cachedFileExists(localCacheItem.path))))
                  {
                    activity.audioCacheService.setDirty(url, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // Downloaded items are marked dirty when on Wi-Fi with the file present;
                  // otherwise they fall back to state NONE.
                  if ((onWifi) && (activity.cachedFileExists(localCacheItem.path))) {
                    activity.audioCacheService.setDirty(url, true);
                  } else {
                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // Queued items start downloading when downloads are allowed and the item can be
                // downloaded and is not a live stream.
                if ((downloadAllowed) && (localState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream())) {
                    activity.audioCacheService.download(localAudioItem.url);
                  }
                }
                else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!sameAsServicePlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING state on anything except the service's current item is
                  // reset to STOPPED.
                  activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the service's
              // state.
              if ((sameAsServicePlaylist) && (isCurrent))
              {
                CacheItem.CacheState localNewState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    localNewState = CacheItem.CacheState.STREAMING;
                  } else {
                    localNewState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A stopped or idle service leaves the current item's state unchanged.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  localNewState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(url, localNewState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the offline and downloaded rules apply, and any handled item
          // counts as a change.
          int itemCount = activity.playlist.size();
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              if (activity.audioCacheService.isCached(url))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                if (localCacheItem.keepOffline)
                {
                  if ((onWifi) && (activity.cachedFileExists(localCacheItem.path))) {
                    continue;
                  }
                  activity.audioCacheService.setDirty(url, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((onWifi) && (activity.cachedFileExists(localCacheItem.path))) {
                    activity.audioCacheService.setDirty(url, true);
                  } else {
                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService localService = activity.audioCacheService;
      }
      // The result is boxed as a Boolean, which onPostExecute unboxes.
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The adapter is redrawn only when not cancelled, something changed and the list view
      // exists.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
