/*
 * Shows a track list in a RecyclerView and drives playback through a bound audio service, an
 * optional download-cache service and a playlist manager service. On creation the playlist is
 * either built at once from resource arrays or, when the track list is expandable, requested from
 * the manager. PlaylistManagerReceiver then installs the returned list, syncs it into the audio
 * service and fills the adapter. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop undoes each of these steps; service callbacks and broadcasts
 * keep the seek bar, title, play and pause buttons and the blinking time in step. Shuffle and
 * repeat choices are stored in shared preferences and pushed into both the local and the service
 * playlists.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.ixlerel.dev291430.app640530.AudioService.PlaybackState;
import com.ixlerel.dev291430.app640530.Playlist.RepeatMode;
import com.ixlerel.dev291430.app640530.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and populateList passes it to
 * PlaylistAdapter as the row click listener and the context menu listener, so row taps end in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audioplayer_1607014320_6390f4ab32 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * recyclerView is looked up in onCreate without a null check, so the layout must contain
    * R.id.recycler; many later methods read its adapter directly.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * -1 means not yet resolved; onCreate fills it from AppTitles, and the share actions use it to
    * build a fallback "listening to" text with the app title.
    */
   int titleRes = -1;

   /**
    * The pair records a sound request that waits for a permission: pendingRequest is 1 for
    * ringtone, 2 for notification or 3 for alarm, and pendingPosition is the playlist index. -1 in
    * either field means nothing is pending; every deny, cancel or completed path resets both.
    */
   private int pendingRequest = -1;
   private int pendingPosition = -1;

   /**
    * Null until a playlist is built or loaded. onServiceConnected may replace it with the
    * service's own instance when both describe the same list, so that current index and player
    * state are shared objects.
    */
   private Playlist playlist;

   /**
    * Each receiver is non-null only while it is registered, from onStart to onStop; the null
    * checks in onStart stop a second registration, and onStop sets each back to null after
    * unregistering.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * Set only by cacheServiceConnection. When it is null, the download, delete and
    * download-and-play actions fall back to start intents for AudioCacheService instead of direct
    * calls.
    */
   private AudioCacheService audioCacheService;
   private CacheConnection cacheConnection;
   private boolean cacheBound;

   /**
    * The views are found lazily by the setter helpers. onStop clears seekBar and titleView so the
    * next start looks them up again, and refreshPlaybackUi always looks the seek bar up afresh.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * One Toast is kept and its text replaced, so quick taps on the shuffle or repeat indicators
    * update one message instead of queueing several.
    */
   private Toast toast = null;

   /**
    * ARGB defaults until applyTheme runs; primaryColor tints the play, pause, prev and next
    * buttons and the texts, and also marks an active indicator, while secondaryColor dims inactive
    * shuffle or repeat indicators.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   private int toolbarColor;

   /**
    * serviceBound turns true in onServiceConnected; bindPending turns true as soon as bindService
    * is called. Together they keep onStart and playTrack from binding twice and let onStop unbind
    * a connection that is still pending.
    */
   private AudioService audioService;
   private boolean serviceBound = false;
   private boolean bindPending = false;

   /**
    * All flags start true; they decide which entries onCreateItemContextMenu adds and whether the
    * matching actions in onContextItemSelected run.
    */
   private boolean allowRingtone = true;
   private boolean allowNotification = true;
   private boolean allowAlarm = true;
   private boolean allowShare = true;
   private boolean showShareAction = true;

   // Toggles the current time view on and off while playback is paused
   private BlinkController blinkController = new BlinkController(new Runnable() {

      // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
      // flag. With the flag starting false, the first tick hides the time, the second shows it,
      // and so on, which gives the blink while paused.
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Only this runnable and its tick order read the flag; stopBlink forces the view visible again
    * so a stop never leaves the time hidden.
    */
   private boolean blinkVisible = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted here run on
    * the UI thread; dialog changes triggered from task callbacks and from onPrepareDialog are
    * routed through it.
    */
   private final Handler handler = new Handler();

   /**
    * Track info state lives in these fields so onSaveInstanceState and onCreate can carry an open
    * info dialog across recreation. showingTrackInfo is true while dialog 2 should be up.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * pendingItem is non-null while the progress dialog (id 3) is fetching info for it; onCreate
    * treats a restored value as "a dialog was showing".
    */
   AudioItem pendingItem;
   /**
    * The running metadata or stream-stats task; cancelled when the progress dialog is cancelled or
    * the activity is destroyed, and cleared when a result arrives.
    */
   TrackInfoTask activeTask;
   private String statusText;

   private int lastRotation = -1;
   /**
    * autoPlayTrack is -1 when no specific track was requested; autoPlayFirst is true only for a
    * fresh launch that did not come from the notification. Whichever of onServiceConnected or
    * populateList first has both a playlist and a service consumes them.
    */
   private int autoPlayTrack = -1;
   private boolean autoPlayFirst;

   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private static boolean enabled = true;

   /**
    * refreshItem is the refresh menu entry, or null when the menu has not been created or refresh
    * is not offered. startProgressWhenReady remembers a refresh animation that was requested
    * before the item existed; refreshNeeded decides whether the item is kept.
    */
   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   private boolean refreshNeeded;

   /**
    * playlistExpandable is true when Playlist.isExpandable reports that the resource track list
    * must go through the manager service; it switches onCreate, onRestart and onStop to the load,
    * expand and save paths.
    */
   private boolean playlistExpandable;
   private CacheSyncTask cacheSyncTask;

   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * A stream whose uri equals lastBadUrl skips the stream-stats fetch and shows empty stats; the
    * value is saved and restored with the instance state. volatile because fetch callbacks may
    * read it off the UI thread.
    */
   volatile String lastBadUrl;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Set to true when a configuration instance is retained and reset to false in onPause.
    */
   private boolean configChanging;

   /**
    * Wires the controls, restores saved track-info state, decides on autoplay and starts getting
    * the playlist. When the manager service is idle, an expandable list is loaded asynchronously
    * (the result arrives in PlaylistManagerReceiver); otherwise a fixed list is built from four
    * resource arrays and shown at once. When the manager is already busy, for example after
    * recreation, only the flags and the refresh spinner are restored.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      boolean fromNotification = false;
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audioplayer_1607014320_6390f4ab32_activity_title);

      // The controls are inflated into the stub's place. NO_ID leaves the inflated root with the
      // id from its own layout instead of giving it the stub's id.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons are null-checked because the controls layout may lack one; each one found routes
      // to onClick.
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
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      // Layout manager for linear layout
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // titleRes may already be set, so the lookup happens only for the -1 sentinel.
      if (titleRes == -1) {
         titleRes = AppTitles.getTitleRes(this);
      }
      boolean showingDialog = false;
      // Keys here pair with those written in onSaveInstanceState. A restored pendingItem means the
      // progress dialog was up, and a restored statusText is pushed straight back into the title
      // view.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            showingDialog = true;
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
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      boolean autoPlay;
      if (intent != null) {
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Autoplay applies only to a fresh launch that was not opened from the notification; for
      // example, a rotation or a notification tap never starts playback by itself. AutoPlayTrack
      // then picks the index, and -1 leaves the choice to autoPlayFirst, which plays index 0.
      autoPlay = savedInstanceState == null && !fromNotification;
      autoPlayFirst = autoPlay;
      if (autoPlay && intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      // When the manager is idle, an expandable list is requested with a max age of one day, or 0
      // when a track-info dialog was open or being fetched. A non-expandable list is built locally
      // with the stored shuffle and repeat modes and the owner set to this class.
      if (!Audioplayer_1607014320_6390f4ab32_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audioplayer_1607014320_6390f4ab32_track_types,
               R.array.Audioplayer_1607014320_6390f4ab32_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // refreshNeeded keeps the refresh action in the options menu for expandable lists.
            loadPlaylist(showingDialog || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audioplayer_1607014320_6390f4ab32/playlist_2";
            Playlist.PlaylistExpander withResources = expander.withResources(this,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_files,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_titles,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_descriptions,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_types);
            withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
            withResources.shuffleMode = getShuffleMode();
            withResources.repeatMode = getRepeatMode();
            withResources.ownerName = getClass().getName();
            playlist = withResources.build();
            populateList();
         }
      } else {
         // Only a fresh launch recomputes the expandable flags here; on recreation they came from
         // the saved state.
         if (savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_types,
                  R.array.Audioplayer_1607014320_6390f4ab32_track_files);
            refreshNeeded = playlistExpandable = expandable;
         }
         // The refresh spinner is restarted because an expansion started earlier is still running.
         if (Audioplayer_1607014320_6390f4ab32_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // Hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      // -1 makes applyTheme take the base color from the toolbar theme; onToolbarSwatchReady may
      // later pass a real color.
      applyTheme(-1);
   }

   /**
    * Dialog 2 shows the track info laid out in trackInfoView; dismissing it by button or by cancel
    * clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
    * progress dialog shown while info is fetched.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case 2:
            trackInfoView =
                  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                  .a(new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }

            }).a(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }

            }).b();
            break;

         case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and clears pendingItem, then
            // removes the dialog so the next showDialog(3) builds it again. Nothing happens here
            // when no task is running.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  if (activeTask != null) {
                     activeTask.cancel(true);
                     activeTask = null;
                     pendingItem = null;
                     removeDialog(3);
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

   /**
    * For dialog 2, fills trackInfoView from the trackInfo fields; for dialog 3, starts the fetch
    * that later opens dialog 2. Each call to showDialog runs this, so the fetch is started on
    * every show of dialog 3.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            // Nothing is filled unless the dialog should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
               TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }

               // Each section (artist, album, year, stream stats, description) follows one rule: a
               // null or empty value hides its heading, divider and text, and otherwise all three
               // are shown. For example, an empty trackInfoArtist makes all three artist views
               // GONE.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     // The saved scroll offset is applied in a post so it runs after the
                     // description text has been laid out; scrolling before layout would have no
                     // content height to move into.
                     final ScrollView scroll =
                           (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           @Override
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            break;

         // A null pendingItem reaches the else branch below, which only removes the progress
         // dialog.
         case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
               // A stream whose uri is new fetches live stream stats; a uri equal to lastBadUrl,
               // or a null uri, shows the info at once with empty stats.
               if (item.playerType.isStream()) {
                  if (isNewUrl(item.uri)) {
                     pendingItem = item;

                     StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfoLoaded(StreamStats stats) {
                           showTrackInfo(item, stats);
                        }
                     };
                     StreamInfoTask task1 = new StreamInfoTask(callback);
                     activeTask = task1;

                     task1.execute(item.uri);
                  } else {
                     showTrackInfo(item, StreamStats.empty());
                  }
               } else {
                  // For a file track, the listener copies the metadata into the dialog fields,
                  // using the item's own title when the loaded title is null or empty, blanks the
                  // stream-stats field, resets the scroll and switches from dialog 3 to dialog 2.
                  pendingItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        activeTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                     }
                  };

                  // Assets are opened relative to the playlist folder when one is set; for a
                  // folder "music" and uri "a.mp3" the asset opened is "music/a.mp3", and an empty
                  // or null folder leaves the uri as is.
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     activeTask = task;

                     String filename = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                     }
                     try {
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        task.execute(fd);
                     } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the fetch is abandoned and the info is
                        // shown with empty stats, posted so it runs after this prepare call
                        // returns.
                        activeTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(item, StreamStats.empty());
                              }
                           });
                        }
                     }
                  } else {
                     FileMetadataTask task = new FileMetadataTask(listener);
                     activeTask = task;
                     task.execute(item.uri);
                  }
               }
            } else {
               // No item to fetch, so the progress dialog is removed in a post that runs after
               // this callback returns.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * primary is -1 when no toolbar color is available; otherwise it becomes the controls
    * background. applyTheme(secondary) falls back to the theme color when secondary is also -1.
    */
   @Override
   protected void onToolbarSwatchReady(int primary, int secondary) {
      if (primary != -1) {
         toolbarColor = primary;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyTheme(secondary);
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
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audioplayer_1607014320_6390f4ab32_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Returns "audio_event": the lower-cased type label plus a fixed suffix.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * The list scroll position and player state are written on every pause, so they are stored
    * before the activity can be stopped or killed.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      configChanging = false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The share action is pinned to the toolbar with its icon when showShareAction is set, and
    * removed otherwise. The refresh action is kept only when refreshNeeded; if the spinner was
    * requested before the menu existed, it starts now that refreshItem is known.
    */
   @SuppressWarnings("deprecation")
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem share = menu.findItem(R.id.share);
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
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   /**
    * Checks the submenu entries that match the current modes each time the menu opens; for
    * example, repeat mode ONE_TRACK checks repeat_mode_single, while OFF or any other value checks
    * repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem currentItem = submenu.findItem(id);
            if (currentItem != null) {
               currentItem.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            RepeatMode mode = getRepeatMode();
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
            MenuItem currentItem = submenu.findItem(id);
            if (currentItem != null) {
               currentItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items not handled here fall through to the base class; the shuffle entries leave handled
    * false, so the base class also sees them after the mode is changed.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         // The list position is saved before expanding so the reloaded list can scroll back to it
         // in populateList.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // The share text is built in order: the service's now-playing title, unless it is empty
         // or the "no track" text, plus the item uri when it has a link; otherwise the playlist's
         // current item; otherwise the app title. For example, title "Song" with a link gives the
         // "listening to Song" text followed by a space and the uri.
         case R.id.share:
            String subject = "";
            if (audioService != null && audioService.isActive()) {
               String title = audioService.getNowPlayingTitle();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  subject = getString(R.string.listening_to, title);
               }
               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.hasLink()) {
                  if (subject.length() > 0) {
                     subject += " ";
                  }
                  subject += item1.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               subject = nowListeningText(playlist.getCurrentItem());
            }
            if (subject.length() == 0) {
               subject = getString(R.string.listening_to, AppTitles.getTitle(this, titleRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(intent);
            handled = true;
            break;

         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Group ids match those added in onCreateItemContextMenu and the adapter's menus: 6 track info,
    * 1 to 3 sounds, 4 share, 11 to 19 download and per-track playback. The item id is the playlist
    * position. Every listed group returns true, even when its action did nothing; other groups and
    * id -1 go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         switch (item.getGroupId()) {
            // Track info
            case 6:
               if (playlist != null) {
                  AudioItem i = playlist.getItem(itemId);
                  if (i != null) {
                     pendingItem = i;
                     showDialog(3);
                  }
               }
               break;

            // Set as ringtone
            case 1:
               // Setting a sound needs two grants in turn: system settings write access first
               // (requestWriteSettings, resumed in onActivityResult), then storage access
               // (saveSoundWithPermission). Both record the request and position as pending.
               if (allowRingtone) {
                  if (canWriteSettings()) {
                     saveSoundWithPermission(1, itemId);
                  } else {
                     requestWriteSettings(1, itemId);
                  }
               }
               break;

            // Set as notification sound
            case 2:
               if (allowNotification) {
                  if (canWriteSettings()) {
                     saveSoundWithPermission(2, itemId);
                  } else {
                     requestWriteSettings(2, itemId);
                  }
               }
               break;

            // Set as alarm sound
            case 3:
               if (allowAlarm) {
                  if (canWriteSettings()) {
                     saveSoundWithPermission(3, itemId);
                  } else {
                     requestWriteSettings(3, itemId);
                  }
               }
               break;

            // Share
            case 4:
               if (allowShare) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem i = playlist.getItem(itemId);
                     if (i != null) {
                        String subject = nowListeningText(i);
                        if (subject.length() == 0) {
                           subject = getString(R.string.listening_to, AppTitles.getTitle(this, titleRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;

            // Download and play
            case 11:
               // Only downloadable, non-stream items qualify. A play intent for this track,
               // playlist id and manager prefix is wrapped in a PendingIntent handed to the cache
               // service, so playback starts once the file is downloaded; a second PendingIntent
               // lets the service reload the saved playlist file.
               if (playlist != null) {
                  AudioItem item1 = playlist.getItem(itemId);
                  if (item1 != null && item1.isDownloadable() && !item1.playerType.isStream()) {
                     // Fresh request codes keep each PendingIntent separate; with flags 0, a
                     // PendingIntent whose intent matches an earlier one ignoring extras would be
                     // returned with the earlier extras.
                     int reqCode = RequestCodes.next();
                     Playlist playlist1 = playlist;
                     String title = item1.title;
                     Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null,
                           this, AudioService.class);
                     playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                     if (playlist1 != null) {
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlist1.id);
                     }
                     playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                           Audioplayer_1607014320_6390f4ab32_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                     }
                     Intent loadIntent = Audioplayer_1607014320_6390f4ab32_PlaylistManager.createLoadIntent(this,
                           "Audioplayer_1607014320_6390f4ab32_playlist.json");
                     playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                     if (pendingIntent != null) {
                        // A connected cache service takes the download directly; otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent with
                        // autoplay on.
                        if (audioCacheService != null) {
                           audioCacheService.queueDownload(item1.uri, false, true, pendingIntent);
                        } else {
                           Intent downloadIntent = new Intent(
                                 "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item1.uri);
                           downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT",
                                 pendingIntent);
                           startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            // Download
            case 12:
               if (playlist != null) {
                  AudioItem item1 = playlist.getItem(itemId);
                  if (item1 != null && item1.isDownloadable() && !item1.playerType.isStream()) {
                     if (audioCacheService == null) {
                        Intent downloadIntent = new Intent(
                              "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     } else {
                        audioCacheService.download(item1.uri);
                     }
                  }
               }
               break;

            // Cancel download
            case 13:
               if (playlist != null && audioCacheService != null) {
                  AudioItem item1 = playlist.getItem(itemId);
                  if (item1 != null) {
                     audioCacheService.cancel(item1.uri);
                  }
               }
               break;

            // Play
            case 14:
            case 15:
               playTrack(itemId);
               getEventName();
               getActivityTitleForAnalytics();
               break;

            // Pause
            case 16:
               // Pause and stop act only when the service is playing this activity's playlist and
               // the item is playable. startIndex is reset and auto advance switched off before
               // the action is sent, the same as on every play path here.
               if (audioService != null
                     && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isPlayable(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoAdvance(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            // Stop
            case 17:
               if (audioService != null
                     && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isPlayable(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoAdvance(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            // Rewind
            case 18:
               // Rewind seeks the service to 0 when it plays this playlist and resets the item's
               // cache priority; if another list is playing, only the priority changes. The list
               // is redrawn only when something changed.
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                     audioService.startIndex = 0;
                     audioService.setAutoAdvance(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(itemId), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setPriority(playlist.getUri(itemId), 0);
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

            // Delete download
            case 19:
               if (playlist != null) {
                  AudioItem item1 = playlist.getItem(itemId);
                  if (item1 != null) {
                     if (audioCacheService == null) {
                        Intent deleteIntent = new Intent(
                              "com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                     } else {
                        audioCacheService.delete(item1.uri);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound, are
    * ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Menu entries carry the group ids that onContextItemSelected switches on and use the playlist
    * position as item id. An invalid position adds nothing; a null item still gets the sound and
    * share entries under a generic title.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone radio, while notification and alarm sounds do
         // not.
         if (allowRingtone && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (allowNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Play, pause and stop become intents to the bound service and do nothing while it is unbound.
    * Prev and next go to the service only when it plays this playlist; otherwise they just move
    * the local cursor and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  // The current playlist index is sent, or 0 when there is no playlist.
                  intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.prev:
               if (isPlayingCurrentPlaylist()) {
                  Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.next:
               if (isPlayingCurrentPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.indicator_shuffle:
               ShuffleMode mode = getShuffleMode();
               switch (mode) {
                  case SHUFFLE:
                     setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                     break;

                  case SEQUENTIAL:
                     setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                     break;

                  default:
                     setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                     break;
               }
               break;

            // Each tap moves the repeat mode on one step: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS to OFF.
            case R.id.indicator_repeat:
               RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;

                  case ONE_TRACK:
                     setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                     setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;

                  default:
                     break;
               }
               break;

            default:
               break;
         }
      }
   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettings. If access
    * is now granted, the recorded sound request continues to the storage permission step;
    * otherwise the pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequest != -1 && pendingPosition != -1) {
               saveSoundWithPermission(pendingRequest, pendingPosition);
            }
         } else {
            pendingRequest = -1;
            pendingPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The permission request code is the sound type 1, 2 or 3 passed by saveSoundWithPermission, so
    * each code maps back to its ringtone type, and the stored position selects the track.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared whatever the result, including for codes passed to the base
      // class.
      pendingRequest = -1;
      pendingPosition = -1;
   }

   /**
    * For expandable lists the playlist is refreshed from the manager's stored status: EXPANDED
    * expands again, SAVED reloads the saved file with a one-day max age, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status =
               Audioplayer_1607014320_6390f4ab32_PlaylistManager.getStoredStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   /**
    * Binding with BIND_AUTO_CREATE creates the audio service if needed; the guards stop a second
    * bind while one is active or pending. Receivers for service, ringtone and playlist broadcasts
    * are registered through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindPending) {
         bindPending = true;
         Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this,
               AudioService.class);
         intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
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
         IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction(
               "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(
               "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction(
               "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction(
               "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      refreshPlaybackUi();
   }

   /**
    * Undoes onStart in reverse concerns: saves the expandable playlist unless the manager is
    * already saving or expanding, cancels the cache sync, unbinds (also cancelling a pending
    * bind), unregisters the receivers, and stops the blink and the spinner.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable
            && !Audioplayer_1607014320_6390f4ab32_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToService();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // The flags are cleared right after unbinding so onStart will bind again.
      if (serviceBound || bindPending) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindPending = false;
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
      // titleView and seekBar are dropped so the next start finds them again.
      stopBlink();
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * A running info fetch is cancelled so its callback cannot open a dialog on a destroyed
    * activity.
    */
   @Override
   public void onDestroy() {
      if (activeTask != null) {
         activeTask.cancel(true);
         activeTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Keys pair with the reads in onCreate. pendingItem is stored only when a fetch is running, so
    * its presence alone tells onCreate that the progress dialog was showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only when it is showing; otherwise the last
      // stored value stays in the field.
      if (showingTrackInfo && trackInfoView != null) {
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if (scroll != null) {
            trackInfoScrollY = scroll.getScrollY();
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
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Connection to the audio service. On connect it keeps a reference to the service, refreshes
    * the controls, resumes the blink for paused playback of this list, reconciles the activity and
    * service playlists, and runs any pending autoplay.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).service.get();
         serviceBound = true;
         refreshPlaybackUi();
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getPlaybackState() == PlaybackState.Paused) {
            startBlink();
         }
         // A service holding the same non-empty list gives its instance to the activity and the
         // adapter; a service with no list or an empty one receives the activity's list. A service
         // holding a different non-empty list is left unchanged.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoAdvance(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoAdvance(false);
            }
            // Autoplay runs only when the service reports a player, or is paused on another
            // playlist. The autoplay fields are cleared either way, so one bind triggers at most
            // one autoplay.
            if (autoPlayTrack >= 0) {
               if (audioService.hasPlayer() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               if (audioService.hasPlayer() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  playTrack(0);
               }
               autoPlayFirst = false;
            }
         }
         updateIndicators();
      }
   };

   /**
    * Only sets the shared and per-activity cache file names on connect; disconnect clears the
    * bound flag and cacheConnection.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheConnection = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
         cacheBound = true;
         audioCacheService.setSharedCacheFile("audio_cache.dat");
         audioCacheService.setActivityCacheFile("Audioplayer_1607014320_6390f4ab32_cache.dat");
      }
   };

   /**
    * Polls the service once a second while it plays, moving the seek bar and the time text. A
    * position of -1 shows "0:00". The runnable stops posting itself once playback is not playing,
    * and it exits at once when the service or seek bar is gone.
    */
   private Runnable progressRunnable = new Runnable() {

      @Override
      public void run() {
         if (audioService == null || seekBar == null) {
            return;
         }
         int currentPosition = audioService.getPosition();
         if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            String timeText = TimeFormatter.format(currentPosition);
            setCurrentTimeText(timeText);
         } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
         }
         if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
         }
      }
   };

   /**
    * True when the service is bound and its playlist is the same list as the activity's, as judged
    * by Playlist.isSameAs.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * The playlist is handed over through the manager's static setter before the SAVE intent is
    * started, so the service finds it when the intent arrives.
    */
   private void savePlaylistToService() {
      Intent managerIntent = new Intent(
            "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1607014320_6390f4ab32_PlaylistManager.class);
      managerIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
            "Audioplayer_1607014320_6390f4ab32_playlist.json");
      Audioplayer_1607014320_6390f4ab32_PlaylistManager.setCurrentPlaylist(playlist);
      startService(managerIntent);
   }

   /**
    * A template playlist carrying the id, modes and owner is set on the manager, and the intent
    * names the four resource arrays to expand from and asks for a save afterwards. The result
    * comes back as a PLAYLIST_EXPANDED broadcast; the spinner runs until that or an expansion
    * error arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1607014320_6390f4ab32_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audioplayer_1607014320_6390f4ab32/playlist_2";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerName = getClass().getName();
      Audioplayer_1607014320_6390f4ab32_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1607014320_6390f4ab32_track_files);
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1607014320_6390f4ab32_track_titles);
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1607014320_6390f4ab32_track_descriptions);
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1607014320_6390f4ab32_track_types);
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
            "Audioplayer_1607014320_6390f4ab32_playlist.json");
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Asks the manager to read the saved playlist file, passing the max age; the answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
    */
   private void loadPlaylist(long cacheFileMaxAge) {
      Intent intent = new Intent(
            "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1607014320_6390f4ab32_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME",
            "Audioplayer_1607014320_6390f4ab32_playlist.json");
      intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheFileMaxAge);
      startService(intent);
   }

   /**
    * The adapter is created once with this activity as its listeners and afterwards only given the
    * new playlist, so the RecyclerView keeps its adapter across reloads.
    */
   private void populateList() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter =
               new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607014320_6390f4ab32);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();

      // The same autoplay rule as in onServiceConnected applies; when neither autoplay is pending
      // the method returns before clearing autoPlayFirst.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.hasPlayer() || (audioService.isPaused() && !canPlay)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayFirst) {
            boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.hasPlayer() || (audioService.isPaused() && !canPlay)) {
               playTrack(0);
            }
         } else {
            return;
         }
         autoPlayFirst = false;
      }
   }

   // Hands the loaded playlist to the audio service, keeping the service's current track and state
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service or a new list, nothing is handed over.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.init();
            // When the service's list differs from the activity's but is the same list as the new
            // one, the service's track is carried into the new list. Another playlist stops the
            // hand-over.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // If the service's index is -1 or no longer points at the item it plays, the
               // playing item is looked up in the new list, first as an item and then by uri. For
               // example, a service playing uri X at index 4, with X at index 2 of the new list,
               // makes 2 the new current index.
               int servicePosition = servicePlaylist.getCurrentIndex();
               if (servicePosition == -1
                     || !AudioItem.sameAs(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     servicePosition = newPlaylist.indexOf(currentItem);
                     if (servicePosition == -1) {
                        servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     servicePosition = -1;
                  }
               }
               if (newPlaylist.isValidIndex(servicePosition)) {
                  newPlaylist.setCurrentIndex(servicePosition);
               }
            }
            // The new list takes over the service's playback state, so the adapter can show
            // whether its current track is playing or paused.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * A named preference file holds shuffle and repeat modes, apart from the activity-private
    * preferences that hold the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored mode wins. Because getSavedRepeatMode defaults to OFF whenever preferences exist,
    * the playlist, service and OFF fallbacks are reached only when no preferences object is
    * returned.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeat = getSavedRepeatMode();
      if (repeat == null) {
         if (playlist != null) {
            repeat = playlist.repeatMode;
         } else if (audioService != null) {
            repeat = audioService.getRepeatMode();
         } else {
            repeat = RepeatMode.OFF;
         }
      }
      return repeat;
   }

   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffle = getSavedShuffleMode();
      if (shuffle == null) {
         if (playlist != null) {
            shuffle = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
         } else {
            shuffle = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }

   /**
    * RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a constant;
    * an absent key yields OFF.
    */
   private RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = getPrefs();
      RepeatMode repeat = null;
      if (prefs != null) {
         repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      return repeat;
   }

   private ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = getPrefs();
      ShuffleMode shuffle = null;
      if (prefs != null) {
         shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL
               .name()));
      }
      return shuffle;
   }

   /**
    * Scrolls to the first fully visible row written by saveListPosition, or to row 0 if nothing
    * was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, together with the
    * player state name and current track index when a playlist exists. commit writes
    * synchronously, so the values are on disk before onPause returns.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstItemPosition == RecyclerView.NO_POSITION) {
            firstItemPosition = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstItemPosition);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * From API 23 writing system settings needs a separate user grant; earlier versions always
    * allow it.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having a
    * phone.
    */
   private boolean hasPhone() {
      boolean hasPhone = true;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      }
      return hasPhone;
   }

   /**
    * Only a read-write mount counts; read-only media and absent storage return false.
    */
   private static boolean hasExternalStorage() {
      String externalStorageState = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(externalStorageState);
   }

   /**
    * True only when the cache service is connected, the path is non-empty and the file at the
    * cache service's path for it exists.
    */
   private boolean cachedFileExists(String path) {
      return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachePath(path)).exists();
   }

   /**
    * Records the request, then asks the user; confirming opens the system write-settings page for
    * this package with request code 50, answered in onActivityResult. Any other answer, or
    * cancelling, drops the pending request.
    */
   private void requestWriteSettings(final int request, final int position) {
      pendingRequest = request;
      pendingPosition = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                  startActivityForResult(intent, 50);
                  break;

               default:
                  pendingRequest = -1;
                  pendingPosition = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingPosition = -1;
         }
      });
   }

   /**
    * Checks the storage permission. Without it, either a rationale dialog or the system prompt
    * asks for it using the sound type as request code, and onRequestPermissionsResult completes
    * the request. With it, the sound is set at once and the pending state is cleared.
    */
   private void saveSoundWithPermission(final int request, final int position) {
      pendingRequest = request;
      pendingPosition = position;

      int permissionCheck = android.support.v4.content.a.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audioplayer_1607014320_6390f4ab32.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequest);
                              break;

                           default:
                              pendingRequest = -1;
                              pendingPosition = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
         }
      } else {
         switch (request) {
            case 1:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         pendingRequest = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
    * phone radio for ringtones. Each failure shows a toast naming the sound type; success sends
    * the item, folder and type to SetRingtoneService, which reports back through
    * SetRingtoneReceiver.
    */
   private void setAsSound(final int position, final int ringtoneType) {
      if (hasExternalStorage()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
               if (item.playerType.isStream()) {
                  Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                  intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to labels; any other value throws, and every call in
    * this class passes one of the three.
    */
   private String getTypeLabel(int ringtoneType) {
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
      }
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
   }

   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.c.a(this)
            .b(message)
            .a(listener).b(listener)
            .a(cancelListener).b().show();
   }

   /**
    * With the menu item present the animation starts at once and nothing is deferred; otherwise
    * startProgressWhenReady is set so onCreateOptionsMenu starts it when the item is created.
    */
   private void startRefreshAnimation() {
      boolean delayAnimation = true;
      if (refreshItem != null) {
         android.support.v4.view.g.b(refreshItem);
         delayAnimation = false;
      }
      startProgressWhenReady = delayAnimation;
   }

   /**
    * Also clears any deferred start, so a later menu creation will not restart the spinner.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.g.a(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * A null uri counts as not new; a uri equal to lastBadUrl also returns false, which skips the
    * stats fetch.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(lastBadUrl);
   }

   /**
    * Fetch state is cleared at once, while the dialog swap is posted to the main thread because
    * this may be called from a task callback. The posted steps remove the progress dialog, fill
    * the fields, reset the scroll and open dialog 2.
    */
   private void showTrackInfo(final AudioItem item, final StreamStats stats) {
      activeTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               fillStreamTrackInfo(item, stats);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * With real stats the title becomes the item title, a blank line and the current song, and the
    * stats field lists status, listeners, peak, max and bitrate on separate lines. For example,
    * item "Radio" playing "Tune" gives "Radio", an empty line, then "Tune". Artist, album and year
    * are always blanked.
    */
   private void fillStreamTrackInfo(AudioItem item, StreamStats stats) {
      String shoutcast;
      // Empty stats are recognised by identity with StreamStats.empty(), so only that exact object
      // selects the plain title.
      if (stats != null && stats != StreamStats.empty()) {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = stats.getSongTitle().length() > 0
               ? item.title + newline + newline + stats.getSongTitle() : item.title;
         shoutcast = getString(stats.streamStatus != 0
                     ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + newline
               + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
               + newline
               + getString(R.string.metadata_peak_listeners, stats.peakListeners)
               + newline
               + getString(R.string.metadata_max_listeners, stats.maxListeners)
               + newline
               + getString(R.string.metadata_bitrate, stats.bitrate);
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
    * -1 takes the base color of the toolbar theme when one resolves; any other value is used as
    * is. The secondary color is a tint derived from the primary through the toolbar theme, or
    * equals the primary when no theme resolves.
    */
   private void applyTheme(int color) {
      if (color == -1) {
         int toolbarThemeId =
               ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            primaryColor = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      } else {
         primaryColor = color;
      }
      secondaryColor = primaryColor;
      int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
      }

      ImageView iv = (ImageView) findViewById(R.id.play);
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
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(primaryColor);
      }
   }

   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * SHUFFLE keeps the current icon and tints it with the primary color; SEQUENTIAL and any other
    * value reset the icon and tint it with the secondary color.
    */
   @SuppressWarnings("deprecation")
   private void updateShuffleIndicator(ShuffleMode mode) {
      int indicatorColor;
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorColor = secondaryColor;
               break;

            case SHUFFLE:
               indicatorColor = primaryColor;
               break;

            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ALL_TRACKS and
    * ONE_TRACK use the primary tint, OFF and others the secondary.
    */
   @SuppressWarnings("deprecation")
   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         int indicatorColor;
         switch (mode) {
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
               indicatorColor = primaryColor;
               break;

            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorColor = primaryColor;
               break;

            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorColor = secondaryColor;
               break;

            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Finds the view on first use; setting it here also gives stopBlink and the blink runnable a
    * view to act on.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Also looks up the seek bar when onStop has dropped it.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void startBlink() {
      if (blinkController != null) {
         blinkController.start();
      }
   }

   /**
    * Does nothing until the time view has been looked up; otherwise it stops the blink and leaves
    * the time visible.
    */
   private void stopBlink() {
      if (blinkController != null && currentTimeView != null) {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The local list is reshuffled when SHUFFLE is chosen. The service's list is shuffled too
    * unless it already has the same order as the local one, which covers the case of both being
    * the same instance already shuffled above. The mode is stored and the message toasted.
    */
   private void setShuffleMode(ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrderAs(playlist))) {
            servicePlaylist.shuffle();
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
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The mode goes to the service, the local playlist, the indicator and the preference file, in
    * that order.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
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
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The pause button shows only when active is true and the service plays this playlist; in every
    * other case the play button shows.
    */
   private void updatePlayPause(boolean active) {
      boolean isPlaying = active && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The index is set on the playlist before the service is told to play it. Nothing is sent when
    * the adapter has no item at that position or the service is not bound.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoAdvance(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing titleView makes refreshPlaybackUi replace the title with the new now-playing
         // text.
         titleView = null;
         // If the connection was lost, binding again restores audioService; the refresh then
         // happens in onServiceConnected.
         if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * When the service plays this playlist, the seek bar range becomes the duration and the title,
    * position, total time and polling are refreshed. Otherwise everything resets to "0:00" and the
    * "no track" title, the blink stops and the list is redrawn.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }
      if (audioService != null && isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(true);
         if (audioService.isActive()) {
            int maxPosition = audioService.getDuration();
            seekBar.setMax(maxPosition);
            // The title is replaced only when it was never set, or still shows the "no track"
            // text, or titleView was cleared.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingTitle());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               String timeText = TimeFormatter.format(currentPosition);
               setCurrentTimeText(timeText);
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
            maxPosition = audioService.getDuration();
            setTotalTimeText(maxPosition != -1 ? TimeFormatter.format(maxPosition) : "0:00");
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }
         // Only user drags seek, and only while the service still plays this playlist; the time
         // text follows the drag either way.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if (fromUser && audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                     audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }
         });
         updatePlayPause(audioService.isPlaying());
      } else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPause(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Builds "title (artist, album, year)" from the parts present, then appends the uri for items
    * with a link; for example "Song" with artist "A" and year "1999" gives "Song (A, 1999)". An
    * item without a title uses its uri, and a null item gives an empty name inside the
    * listening-to text.
    */
   private String nowListeningText(AudioItem track) {
      String listeningToText = "";
      if (track != null) {
         String trackTitle = "";
         if (track.title != null && track.title.length() > 0) {
            trackTitle = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               trackTitle += " (";
               if (hasArtist) {
                  trackTitle += artist;
                  if (hasAlbum) {
                     trackTitle += ", " + album;
                  }
                  if (hasYear) {
                     trackTitle += ", " + year;
                  }
               } else if (hasAlbum) {
                  trackTitle += album;
                  if (hasYear) {
                     trackTitle += ", " + year;
                  }
               } else if (hasYear) {
                  trackTitle += year;
               }
               trackTitle += ")";
            }
            if (track.hasLink()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }
               trackTitle += track.uri;
            }
         } else if (track.uri != null && track.uri.length() > 0) {
            trackTitle = track.uri;
         }
         listeningToText = trackTitle;
      }
      return getString(R.string.listening_to, listeningToText);
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // === PlaylistManager service receiver
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it
       * into the service, refill the list and update the indicators. NOT_LOADED starts an
       * expansion. Only the ERROR action is handled below; SAVED broadcasts do nothing.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // Computed before the playlist is replaced, so it reflects whether the service had no
            // list or played the previous one; in that case the service is given the new list.
            boolean playing = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            RepeatMode repeat = getRepeatMode();
            ShuffleMode shuffle = getShuffleMode();

            Playlist loaded = Audioplayer_1607014320_6390f4ab32_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);
               populateList();
               updateIndicators();
               // A freshly loaded list is saved back through the manager after it is shown.
               savePlaylistToService();
               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getPlaybackState() == PlaybackState.Paused) {
                  startBlink();
               }
            }
         } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            expandPlaylist();
         } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            boolean playing = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            RepeatMode repeat = getRepeatMode();
            ShuffleMode shuffle = getShuffleMode();

            Playlist expanded = Audioplayer_1607014320_6390f4ab32_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);
               populateList();
               updateIndicators();
               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner stops after an expansion broadcast even when the manager returned no
            // playlist.
            stopRefreshAnimation();
         } else if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.ixlerel.dev291430.app640530.Audioplayer_1607014320_6390f4ab32.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            String errorName =
                  intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
            if (errorName != null) {
               // PlaylistStatus.valueOf throws for a name that is not a constant; only
               // ERROR_EXPANDING has an effect, stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(errorName);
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

   // === Cache service receiver
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // === Audio service receiver
   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Every broadcast is ignored unless the service plays this activity's playlist, so events
       * for another list never touch these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
            intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            // PlaybackState.valueOf throws when the state extra is missing or unknown. Preparing
            // shows the title and the pause button with a zeroed position; Playing runs a full
            // refresh; Paused starts the blink; Stopped resets the controls and blanks the title
            // unless it already reads "no track".
            switch (PlaybackState.valueOf(stateName)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingTitle());
                  }
                  updatePlayPause(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPause(true);
                  stopBlink();
                  break;

               case Paused:
                  updatePlayPause(false);
                  startBlink();
                  break;

               case Stopped:
                  resetSeekBar();
                  updatePlayPause(false);
                  stopBlink();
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
         } else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String timeText = TimeFormatter.format(position);
               setCurrentTimeText(timeText);
            }
         } else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
            // An empty text shows "no track"; while the service is stopped, a non-empty text is
            // shown as blank unless the title already reads "no track".
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null
                  && audioService.getPlaybackState() == PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
            String text = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   // === Ringtone result receiver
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
    * Reconciles each playlist item's cache entry in the background and returns whether any entry
    * changed; the activity field must be set before execute. The loop checks isCancelled between
    * items, so onStop's cancel ends it early.
    */
   final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

      Audioplayer_1607014320_6390f4ab32 activity;

      /**
       * Pinned entries lose their keep flag when caching is disallowed or the file is gone.
       * Downloaded unpinned entries are pinned when the file exists and caching is allowed, and
       * reset to NONE otherwise.
       */
      @Override
      protected Boolean doInBackground(Void... params) {
         Playlist current = activity.playlist;
         boolean changed = false;
         if (current != null && activity.audioCacheService != null) {
            boolean allow = CacheSettings.isCacheAllowed();
            boolean autoDownload = CacheSettings.isAutoDownloadAllowed();
            if (activity.audioService != null) {
               boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem =
                     isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     boolean isCurrent = item.isCurrent(currentItem);
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem ci = activity.audioCacheService.getItem(key);
                        if (ci.pinned) {
                           if (!(allow && activity.cachedFileExists(ci.path))) {
                              activity.audioCacheService.setKeep(key, false);
                              changed = true;
                           }
                        } else if (ci.state == CacheItem.State.DOWNLOADED) {
                           if (allow && activity.cachedFileExists(ci.path)) {
                              activity.audioCacheService.setKeep(key, true);
                           } else {
                              activity.audioCacheService.setState(key, CacheItem.State.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.State state = ci.state;
                        // With auto download on, queued downloadable non-stream items are
                        // downloaded. A PLAYING or STREAMING entry that is not the service's
                        // current item of this list becomes STOPPED.
                        if (autoDownload && state == CacheItem.State.QUEUED) {
                           if (item.isDownloadable() && !item.playerType.isStream()) {
                              activity.audioCacheService.download(item.uri);
                           }
                        } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                              && (!isPlayingCurrentPlaylist || !isCurrent)) {
                           activity.audioCacheService.setState(key, CacheItem.State.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's entry follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and unchanged when stopped.
                     if (isPlayingCurrentPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setState(key, CacheItem.State.STREAMING);
                           } else {
                              activity.audioCacheService.setState(key, CacheItem.State.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setState(key, CacheItem.State.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the keep and state rules run; entries that need no
               // change are skipped with continue.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem ci = activity.audioCacheService.getItem(key);
                        if (ci.pinned) {
                           if (allow && activity.cachedFileExists(ci.path)) {
                              continue;
                           }
                           activity.audioCacheService.setKeep(key, false);
                        } else {
                           if (ci.state != CacheItem.State.DOWNLOADED) {
                              continue;
                           }
                           if (allow && activity.cachedFileExists(ci.path)) {
                              activity.audioCacheService.setKeep(key, true);
                           } else {
                              activity.audioCacheService.setState(key, CacheItem.State.NONE);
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

      /**
       * The list is redrawn only for an uncancelled run that changed something and while the
       * RecyclerView exists.
       */
      @Override
      protected void onPostExecute(Boolean changed) {
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }
}
