/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built from resource
 * arrays: either directly in onCreate or by the playlist manager service, which is started with
 * LOAD, EXPAND and SAVE intents and answers with local broadcasts. PlaylistManagerReceiver takes
 * each new playlist into the `playlist` field and passes it on to the service through
 * syncServicePlaylist. AudioServiceReceiver turns the service's state, position and title
 * broadcasts into changes to the seek bar, time labels, title and play/pause buttons. Shuffle and
 * repeat modes are stored in SharedPreferences, and the saved values win over the playlist's own.
 * The service binding and the three receivers are set up in onStart and released in onStop, so
 * playback updates reach this screen only while it is started.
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
 * Registers itself as the click listener for the control buttons and hands itself to the
 * PlaylistAdapter built in refreshAdapter, which gets it in its item-click and context-menu
 * listener roles. Row taps then reach onItemClick and row menus reach onCreateItemContextMenu.
 */
public class Audioplayer_1607015493_83cd8fd885 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it about the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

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
     * Acts on playback broadcasts from the audio service. Every action is dropped unless the
     * service's playlist counts as the same as the one shown (isPlayingThisPlaylist), so
     * broadcasts about another playlist leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                // stateName has to be the exact name of a PlaybackState constant. Enum.valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                String stateName = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the title is taken from the service, the position is
                    // reset to 0:00 and the current-time label starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Stopping the blink leaves the time label at whatever visibility the last
                    // toggle gave it; the play button comes back because the second argument is
                    // false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before it is
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so the no_track placeholder stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so rows can show the new
                // playback state. recyclerView is assumed non-null, since onCreate assigns it
                // before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Acts on the results of the LOAD, EXPAND and SAVE requests this activity sends to the
     * playlist manager service. The finished playlist is taken from the manager's static
     * getPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is worked out before `playlist` is replaced, so it compares the service's
                // list with the previous one. It is also true when the service holds no playlist
                // at all.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so the loaded playlist takes on the user's
                // current shuffle and repeat settings rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist savedPlaylist = Audioplayer_1607015493_83cd8fd885_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist expects `playlist` to already point at the new list,
                    // because it checks whether the service holds that same object.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Writing the list straight back stores the shuffle and repeat modes that were
                    // just applied to it.
                    savePlaylist();

                    // When the service was using the old version of this playlist, or none at all,
                    // it is handed the new object and its trackIndex is set to 0, the same reset
                    // used everywhere the service gets a playlist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused service must not leave the current-time label blinking, so the
                    // blink is stopped after the UI refresh above has started it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build it again
                // from the resource track arrays; the spinner started by expandPlaylist stays up
                // until an EXPANDED or ERROR result arrives.
                expandPlaylist();
            } else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED, minus the save and the blink check,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist savedPlaylist = Audioplayer_1607015493_83cd8fd885_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
            } else if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded by the test above and needs no action. The status
                // extra uses a key prefix without the activity name. Only ERROR_EXPANDING hides
                // the spinner; other statuses leave it as it is.
                String statusString = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Throws IllegalArgumentException if the status string is not a PlaylistStatus
                    // constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    /**
     * Gives "audio_event": the lower-cased type name followed by a suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607015493_83cd8fd885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or a missing card counts as not mounted,
     * which blocks setting a sound in setRingtoneFromItem.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Delay in milliseconds between the position refreshes that progressUpdater reschedules while
     * a track plays.
     */
    private static final int REFRESH_DELAY = 1000;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ids for showDialog and removeDialog: onCreateDialog builds each dialog once and
     * onPrepareDialog fills or starts it every time it is shown.
     */
    private interface DialogId {
        int TRACK_INFO = 2;
        int DOWNLOADING_TRACK = 3;
    }

    /**
     * Remember which sound type (one of the REQUEST_* codes) and which playlist position a
     * set-sound request is for while a permission dialog or the settings screen is open. -1 in
     * either means nothing is pending; despite its name, pendingPermissionCode holds a row
     * position.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * These three codes serve both as permission request codes and as the selector of the
     * RingtoneManager type in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 until onCreate fills it from the app's primary color; also passed to AppTitles when
     * building share text.
     */
    int themeColor = -1;

    /**
     * Replaced from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set before bindService returns so a second onStart does not bind again
     * while the connection is still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private SeekBar seekBar;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and shareActionEnabled
     * decides whether the share action stays in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick; it picks the visibility for the next tick, so the label
     * alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    private AudioService audioService;
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * launching intent's "AutoPlayTrack" extra. -1 means none, and each consumer resets it after
     * one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh create that did not come from a notification; it asks for track 0 to
     * play once, and is cleared after the first attempt.
     */
    private boolean startPlayOnLoad;

    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * True when the resource arrays hold tracks that have to go through the playlist manager, as
     * opposed to a list built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is saved across recreation.
     */
    private boolean needRefresh;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheConnection cacheConnection;
    /**
     * Null until the cache service is bound; context actions check it and otherwise start
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Last text passed to setTrackTitle, compared against the no_track string to decide whether a
     * service title may replace it; saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Each tick flips the current-time label between visible and invisible; the tick timing
     * belongs to BlinkTimer. Nothing happens until the label has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Starts the binding and registers the receivers. bindService connects asynchronously, and
     * onServiceConnected refreshes the UI again once the service arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read each time the activity starts, so a changed preference applies on the next start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.ixlerel.dev291430.app640530.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver registered at most once between onStart and onStop,
        // which unregisters them and sets the fields back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart in reverse: stops background work, unbinds, unregisters the receivers and
     * drops cached views so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager does not
        // report itself busy.
        if (playlistExpandable && !Audioplayer_1607015493_83cd8fd885_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts a running doInBackground, and onPostExecute's isCancelled check
        // then keeps it from touching the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Setting these to null makes setTrackTitle and updatePlayerUi call findViewById again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Builds each dialog once per id. TRACK_INFO inflates a layout kept in trackInfoView so
     * onPrepareDialog can fill it; closing or cancelling it clears showingTrackInfo.
     * DOWNLOADING_TRACK is an indeterminate progress dialog, and cancelling it stops the running
     * metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        ProgressDialog progress;

        switch (id) {
            case DialogId.TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .a(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.b();
                break;
            case DialogId.DOWNLOADING_TRACK:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The dialog is removed here only when a task is still running;
                                // with no task the cancel does nothing more.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DialogId.DOWNLOADING_TRACK);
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
     * For TRACK_INFO, copies the trackInfo* fields into the dialog. For DOWNLOADING_TRACK, starts
     * the metadata lookup for pendingTrackItem; each lookup path ends by removing this dialog and
     * showing TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogId.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title is shown as the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section is hidden when its text is empty, so tracks without artist, album
                // or year show only the sections they have.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionView = showTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);
                if (descriptionView != null) {
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // dialog has been laid out; onSaveInstanceState keeps trackInfoScrollY across
                    // recreation.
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
            }
        } else if (id == DialogId.DOWNLOADING_TRACK) {
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted runnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a live stream, stats are requested only if its uri is not the last one whose
                // stats failed. Example: the first request for a uri returns null, so lastBadHtml
                // becomes that uri; the next request skips the network and uses
                // StreamStats.none().
                if (item.streamInfo.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamStatsTask statsTask = new StreamStatsTask(new StreamStatsTask.Listener() {
                            @Override
                            public void onStatsReady(StreamStats stats) {
                                if (stats == null) {
                                    lastBadHtml = item.uri;
                                }
                                prepareTrackInfo(item, stats);
                            }
                        });
                        // Kept in metadataTask so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        metadataTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    prepareTrackInfo(item, StreamStats.none());
                    return;
                }
                pendingTrackItem = item;
                // Used for files and URLs. It clears the pending state, falls back to item.title
                // when the metadata title is empty, blanks the stream-stats section, resets the
                // scroll and then shows TRACK_INFO.
                TrackMetadataListener metadataListener = new TrackMetadataListener() {
                    @Override
                    public void onMetadataReady(String title, String album, String artist, String year) {
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DialogId.DOWNLOADING_TRACK);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DialogId.TRACK_INFO);
                    }
                };
                // Asset paths get the playlist folder in front when there is one. Example: folder
                // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder gives
                // "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DialogId.DOWNLOADING_TRACK);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DialogId.TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets have their metadata read from the uri.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogId.DOWNLOADING_TRACK);
                    }
                });
            }
        }
    }

    // Shows the heading, divider and text of a track info section when it has text, else hides them.
    // Returns the text view if the section is shown.
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View headingView = trackInfoView.findViewById(headingId);
        View lineView = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return textView;
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return null;
    }

    /**
     * Checks the submenu entry that matches the effective modes; every shuffle mode other than
     * SEQUENTIAL maps to "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkId;
                Playlist.ShuffleMode playlistMode = getEffectiveShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                } else {
                    checkId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkId;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    // OFF and any other value map to the "off" entry.
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefresh is set, and its reference is stored so the spinner can be started on it, at once
     * if progressWhenReady was already set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true without calling super for entries it handles. The shuffle entries leave handled
     * false and so also reach super, while the repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can scroll back after
                // the expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            // The text is built from the service when it has a track loaded: "listening to" plus
            // the title, then the uri if it is a playable URL. Otherwise the playlist's current
            // item is used, and when nothing gives any text, the app title.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isLoaded()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isPlayableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrent());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTitles.getAppTitle(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * play hands this playlist to the service and asks it to play the playlist's current row.
     * pause and stop send the service's own actions. prev and next go through the service only
     * when it holds this playlist; otherwise they just move the highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index sent is the playlist's current index, or 0 when no playlist
                    // exists.
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // Moving within the list only changes its current index; nothing plays until
                    // play is pressed.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
            }
        }
    }

    /**
     * Negative positions are not rows and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Blinking starts only once the current-time label has been found; the label is made visible
     * at once so the blink starts from a visible state.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. Invalid positions get no menu. The track-info entry
     * needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position; -1 and unknown group ids go to super. Every group handled
     * here returns true, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                // Storing the item and then showing DOWNLOADING_TRACK makes onPrepareDialog start
                // the metadata lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(DialogId.DOWNLOADING_TRACK);
                        }
                    }
                    break;
                // Setting a sound needs write-settings access first. When it is granted, the
                // storage permission step follows; otherwise the settings screen opens and
                // onActivityResult picks the request back up.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String title = buildNowPlayingText(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppTitles.getAppTitle(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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
                // Downloads a non-live streamable track and plays it when done. The PLAY intent,
                // with the playlist id, manager prefix, title and a nested load intent, is wrapped
                // in a PendingIntent for the cache service. Each PendingIntent gets a fresh
                // request code from RequestCodes.next(), because PendingIntents whose intents
                // differ only in extras would otherwise match one another.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isStreamable() && !item.streamInfo.isLive()) {
                            int nextId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            final String itemTitle = item.title;
                            Intent playIntent = new Intent(
                                    "com.ixlerel.dev291430.app640530.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1607015493_83cd8fd885_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", itemTitle);
                            }
                            Intent playlistLoadIntent = Audioplayer_1607015493_83cd8fd885_PlaylistManager.buildLoadIntent(this,
                                    "Audioplayer_1607015493_83cd8fd885_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a non-live streamable track for download without autoplay, through the
                // bound service when there is one and by intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isStreamable() && !item.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the row belongs to the playlist the service holds and is
                // playable; the service's auto start is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            success = true;
                        }
                        if (success) {
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            success = true;
                        }
                        if (success) {
                            startService(intent);
                        }
                    }
                    break;
                // For a row in the service's playlist, playback is sought back to 0 and the cached
                // item's priority is set to 0. For any other row only the priority is reset, which
                // still needs the cache service. Either way the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUriAt(position), 0);
                            }
                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUriAt(position), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row's track, through the bound service when there
                // is one and by intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev291430.app640530.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Creates the adapter the first time and otherwise hands it the current playlist, then scrolls
     * back to the saved row. After that it makes at most one autoplay attempt.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, item-click listener and context-menu
            // listener.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607015493_83cd8fd885);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay runs when the service reports isActive(), or when it is paused on a
            // different playlist. Both flags are cleared whether or not a track started. Example:
            // autoPlayTrack 3 with the service paused on this same playlist, so nothing plays and
            // autoPlayTrack goes back to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayOnLoad = false;
            } else {
                if (startPlayOnLoad) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    startPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * One fixed private preferences file holds the shuffle and repeat modes. The list position is
     * stored separately, through getPreferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns null only when the preferences object is null; a missing key
     * gives OFF. So the playlist's, then the service's mode are used only in that null case.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same order as the repeat mode: the saved value first, then playlist, service and SEQUENTIAL
     * only if the preferences object is null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Stores a playlist description (cache key, load mode, current modes, activity class) as the
     * manager's pending playlist, then sends EXPAND with the resource array ids and the file to
     * save to. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1607015493_83cd8fd885_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audioplayer_1607015493_83cd8fd885/playlist_18";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1607015493_83cd8fd885_PlaylistManager.setPendingPlaylist(expander.build());

        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015493_83cd8fd885_track_files);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015493_83cd8fd885_track_titles);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015493_83cd8fd885_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015493_83cd8fd885_track_types);

        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015493_83cd8fd885_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stays until PlaylistManagerReceiver or onStop hides it.
        showRefreshSpinner();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service is taken from the binder's serviceRef; the null checks below cover the
            // case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service must not leave the time label blinking after the refresh above
            // started it.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // If the service already holds a non-empty playlist that counts as the same one, the
            // activity adopts the service's object so both share one list. If the service has none
            // or an empty one, it is given this activity's list. A different non-empty list is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay runs here without the isActive or paused checks that
                // refreshAdapter makes.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else {
                    if (startPlayOnLoad) {
                        playTrackAt(0);
                        startPlayOnLoad = false;
                    }
                }
            }
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, tells the cache service which index and cache files to use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Audioplayer_1607015493_83cd8fd885_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * True whenever the service holds a playlist that isSameAs this one, also while paused or
     * stopped; it says nothing about whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign `playlist` before calling, so isSameObject tests whether the service
        // already holds the new object; in that case no index needs copying.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetCache();
                if (!serviceList.isSameObject(playlist)) {
                    // If the service holds a different playlist, it keeps it and this call ends
                    // without handing the new one over.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried into the new list. The service list's
                    // own index is trusted only while it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. Example: the index points elsewhere and no match is found, so
                    // the index is -1 and the new list keeps its own current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show that
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise checks the file
     * at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Clears the pending lookup at once, then posts the dialog swap to the handler, which was
     * created on the activity's thread and so runs it there.
     */
    private void prepareTrackInfo(final AudioItem item, final StreamStats stats) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.DOWNLOADING_TRACK);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title becomes the item title, two line breaks and the stream name, and
     * the stats section lists status, listener counts and bitrate. Example: "Song" and stream
     * "Station" give "Song", a blank line, then "Station". Without stats, only the item title and
     * description remain, and the artist, album and year are cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String trackStats;
        if (stats != null && stats != StreamStats.none()) {
            String line = System.getProperty("line.separator");
            String title = stats.getName();
            if (title.length() > 0) {
                trackInfoTitle = item.title + line + line + title;
            } else {
                trackInfoTitle = item.title;
            }
            trackStats =
                    getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners) + line +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + line +
                            getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackStats = "";
        }
        trackInfoShoutcast = trackStats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the current drawable
     * and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int controlColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    controlColor = secondaryColor;
                    break;
                case SHUFFLE:
                    controlColor = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this activity's list and, separately, on the service's list. Each list is
     * shuffled when switching to SHUFFLE, but the service's list is not shuffled when it matches
     * this one. The mode is then stored with a synchronous commit. Menu entries pass a null
     * message, so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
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
     * ONE_TRACK gets its own icon. OFF and ALL_TRACKS share the plain icon and differ only in
     * color: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int controlColor;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    controlColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    controlColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    controlColor = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it so
     * getEffectiveRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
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
     * statusText is updated even when the view cannot be found, so later no_track comparisons see
     * the latest text.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service holds this playlist, the bar
     * is enabled, its max becomes the track duration and the position and time labels are updated.
     * Otherwise the whole player resets to an idle, no_track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A title other than no_track, such as an error message, is kept rather than
                    // replaced by the service's title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the bar and label show
                    // the start.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. A user drag seeks the service only
                // while it holds this playlist, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                // audioService is known to be non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays this playlist; while it plays another
        // one, this screen still offers play.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar and time label, then posts itself again after REFRESH_DELAY while the
     * service is playing. It stops on its own once playback stops or onStop has set seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                }
            }
        }
    };

    /**
     * Records the pending request, then needs WRITE_EXTERNAL_STORAGE. If the system asks for a
     * rationale, a confirm dialog comes first; otherwise the permission is requested directly, and
     * the result arrives in onRequestPermissionsResult. If it is already granted, the sound is set
     * now and the pending state is cleared.
     */
    private void setSoundWithPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1607015493_83cd8fd885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Maps the request code to its RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Uses the stored row position because the permission callback carries only the request code.
     * The pending state is cleared at the end for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * From API 23, changing system sounds needs Settings.System.canWrite; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending request and, after the user confirms, opens the system write-settings
     * screen for this package. onActivityResult continues once the user returns.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Continues the pending request only if write access is now granted and both pending values
     * are set. It may go on to ask for the storage permission. Without access the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone radio.
     */
    private boolean hasPhoneRadio() {
        boolean result;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, a valid row, not a live
     * stream, and a phone radio when setting a ringtone. Then it hands the item, folder and type
     * to SetRingtoneService. Each failure shows a toast naming the sound type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for anything but the three RingtoneManager types, which are
            // all that callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
            if (item.streamInfo.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(
                    this,
                    SetRingtoneService.class);

            setRingtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row current, then reads the item from the adapter. Without a bound service nothing
     * plays. The service gets the playlist and a PLAY intent with the row index. If it is not
     * bound yet, the same intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView has to be non-null here; onCreate assigns it before anything can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Set to null so the next setTrackTitle finds the view again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Builds "Title (artist, album, year)" from whichever parts are present and adds the uri for a
     * playable URL. Example: title "Song", artist "A", no album, year "1999" give "Song (A,
     * 1999)". With no title the uri alone is used. The result is always formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            title = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", ";
                        title += album;
                    }
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.isPlayableUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Reuses one Toast, made on first use, and changes its text, so each new message reuses the
     * same toast object instead of creating another.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Shows the dialog at once. The callers' click listeners switch on `which` to tell
     * BUTTON_POSITIVE from BUTTON_NEGATIVE, and a separate listener handles cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener);
        AlertDialog dlg = builder.b();
        dlg.show();
    }

    /**
     * True for any non-null uri other than the last one whose stream stats came back null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private SyncTask syncTask;

    /**
     * Brings the cache entries for this playlist in line with the files on disk and with the
     * service's playback state, off the main thread. `player` has to be set before execute.
     * doInBackground returns whether any entry changed, and onPostExecute then redraws the list.
     */
    final class SyncTask extends AsyncTask {
        Audioplayer_1607015493_83cd8fd885 player;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = player.playlist;
            boolean changed = false;
            if (currentPlaylist != null && player.cacheService != null) {

                // Both cache settings are read once per run.
                boolean useWifiOnly = CacheSettings.isWifiOnly();
                boolean enableCaching = CacheSettings.isCacheEnabled();

                if (player.audioService != null) {

                    boolean samePlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.none() is used, and the
                    // matchesTrack checks below compare against it.
                    AudioItem currentItem = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.none();

                    int size = player.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean playing = item.matchesTrack(currentItem);
                        if (player.cacheService.hasEntry(uri)) {
                            CacheItem entry = player.cacheService.getEntry(uri);
                            if (entry.pinned) {
                                // A pinned entry stays pinned only when useWifiOnly is true and
                                // its file exists; with useWifiOnly false, fileIsPresent is always
                                // false and the entry is unpinned.
                                boolean fileIsPresent = useWifiOnly && player.cachedFileExists(entry.fileName);
                                if (!fileIsPresent) {
                                    // pinned entry whose file is missing is no longer local
                                    player.cacheService.setPinned(uri, false);

                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsPresent = useWifiOnly && player.cachedFileExists(entry.fileName);
                                if (fileIsPresent) {
                                    player.cacheService.setPinned(uri, true);
                                } else {
                                    // reset entry to not downloaded
                                    player.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            // Queued entries are queued with the cache service again when caching
                            // is enabled, but only for non-live streamable items.
                            if (enableCaching && state == CacheItem.CacheState.QUEUED) {
                                if (item.isStreamable() && !item.streamInfo.isLive()) {
                                    player.cacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!(samePlaylist && playing)) {
                                    player.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }
                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves it
                        // unchanged.
                        if (samePlaylist && playing) {
                            if (player.audioService.isPlaying()) {
                                player.cacheService.setState(uri, player.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                changed = true;
                            } else if (player.audioService.isPaused()) {
                                player.cacheService.setState(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }

                } else {

                    // Without a service only the pinned and downloaded checks run; the continue
                    // statements skip entries that need no change, so `changed` stays as it was.
                    int size = player.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (player.cacheService.hasEntry(uri)) {
                            CacheItem entry = player.cacheService.getEntry(uri);
                            if (entry.pinned) {
                                boolean fileIsPresent = useWifiOnly && player.cachedFileExists(entry.fileName);
                                if (fileIsPresent) {
                                    continue;
                                }
                                player.cacheService.setPinned(uri, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileIsPresent = useWifiOnly && player.cachedFileExists(entry.fileName);
                                if (fileIsPresent) {
                                    player.cacheService.setPinned(uri, true);
                                } else {
                                    // reset entry to not downloaded
                                    player.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; the list is redrawn only when the task
         * was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Item whose info dialog is waiting for metadata; saved as a Parcelable so a recreated
     * activity can show DOWNLOADING_TRACK for it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so it can be cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose stats came back null. It is written from the stats listener and
     * read in isNewHtml.
     */
    volatile String lastBadHtml;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open; cleared by its button and cancel
     * listeners.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Saves the track-info dialog state, reading the scroll offset from the live view when the
     * dialog is open, plus the refresh flags and the current title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved state. It then
     * picks a playlist source: with no manager state, either loads through the manager or builds
     * the list at once from resources. Last come the volume stream, the ad banner and the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607015493_83cd8fd885_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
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
        // findViewById must find the recycler; the calls that follow have no null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTitles.getPrimaryColor(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo is also set when a lookup was still pending, since that dialog
            // has to come back too.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean loadAsyncWhenReady = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from a notification suppresses startPlayOnLoad below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            loadAsyncWhenReady = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a launch from a notification, or
        // any recreation with saved state, gives false.
        startPlayOnLoad = savedInstanceState == null && !loadAsyncWhenReady;
        boolean hasSavedPlaylist = Audioplayer_1607015493_83cd8fd885_PlaylistManager.hasSavedState(this);
        if (!hasSavedPlaylist) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1607015493_83cd8fd885_track_types, R.array.Audioplayer_1607015493_83cd8fd885_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // One day is 86,400,000 ms. While track info is being restored, 0 is passed
                // instead.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Playlists without tracks to expand are built on the spot from the resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audioplayer_1607015493_83cd8fd885/playlist_18";
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Audioplayer_1607015493_83cd8fd885_track_files,
                        R.array.Audioplayer_1607015493_83cd8fd885_track_titles,
                        R.array.Audioplayer_1607015493_83cd8fd885_track_descriptions,
                        R.array.Audioplayer_1607015493_83cd8fd885_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else if (savedInstanceState == null) {
            // With saved manager state and a fresh create, only the expandable and refresh flags
            // are worked out here.
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1607015493_83cd8fd885_track_types, R.array.Audioplayer_1607015493_83cd8fd885_track_files);
            needRefresh = playlistExpandable;
        }
        if (hasSavedPlaylist) {
            // A load already in progress shows the spinner now; it is hidden when the manager's
            // result broadcast arrives.
            if (Audioplayer_1607015493_83cd8fd885_PlaylistManager.isLoadPending(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive the colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * For manager-built playlists, asks the manager again according to its status: EXPANDED leads
     * to a new expansion, SAVED to a load with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1607015493_83cd8fd885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is saved here so restoreListPosition can bring it back after the next
     * adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        activityRetained = false;
    }

    /**
     * The playlist is handed over through the manager's static pending slot; the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1607015493_83cd8fd885_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015493_83cd8fd885_playlist.json");
        Audioplayer_1607015493_83cd8fd885_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev291430.app640530.Audioplayer_1607015493_83cd8fd885.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1607015493_83cd8fd885_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015493_83cd8fd885_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences. The playlist's playback state and current index are stored along with it.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Without the menu item, only the request is remembered, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared in both cases so a later menu creation does not start the
     * spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Attaches the banner again once the delayed ad load finishes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);
    }

    /**
     * -1 derives the primary color from the toolbar theme value, run through contrastColor; any
     * other value is used as is. The secondary color blends the toolbar background with the
     * primary and equals the primary when the theme has no toolbar attribute. Transport buttons
     * and time texts take the primary color; shuffle and repeat take the secondary.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = ThemeUtils.getThemeValue(this, toolbarThemeAttr);
                primaryColor = ThemeUtils.contrastColor(primaryColor);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            int bg = ThemeUtils.getThemeValue(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.blendColors(bg, primaryColor);
        }
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }
        TextView positionText = (TextView) findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Cancels any metadata lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The foreground goes to
     * applyColorTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foreground);
    }

}
