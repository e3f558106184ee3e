/*
 * Shows a playlist of audio tracks in a list above a bottom control pane (play, pause, previous,
 * next, shuffle, repeat, seek bar, title and times) and hands playback to a bound AudioService. On
 * creation it either asks the playlist manager service to load a saved playlist, when the track
 * resource arrays are expandable, or builds one straight from those arrays. The manager reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new `playlist` synced
 * with the service's own. onStart binds the audio service and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so service updates only reach the UI between those
 * calls. Shuffle and repeat modes persist in shared preferences, and context-menu actions cover
 * track info dialogs, ringtone or notification or alarm sounds behind permission checks, sharing,
 * and cache download, play, rewind and delete.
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

import com.ixlerel.dev291430.app640530.Playlist.AdvanceReason;
import com.ixlerel.dev291430.app640530.Playlist.LoadMode;
import com.ixlerel.dev291430.app640530.Playlist.PlaylistExpander;
import com.ixlerel.dev291430.app640530.Playlist.RepeatMode;
import com.ixlerel.dev291430.app640530.Playlist.ShuffleMode;
import com.ixlerel.dev291430.app640530.PlaylistAdapter.ContextMenuListener;
import com.ixlerel.dev291430.app640530.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and, because refreshAdapter passes `this` into
 * PlaylistAdapter, as the row click and row context-menu listener too.
 */
public class Audioplayer_1607016103_1dd230b1cd extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted as the
     * background of the music controls container.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Last text written to the track title view by setTrackTitleText; it survives recreation
     * through the "StatusText" key and is compared with the no_track string to decide whether the
     * title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop; receiving either action changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Ringtone-related member variables
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Turns the playlist manager's broadcasts into UI state: LOADED and EXPANDED both adopt the
     * manager's pending playlist, NOT_LOADED falls back to expanding from resources, and an ERROR
     * carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A playlist read from the saved file; unlike the expanded case it is written back
            // afterwards and the progress indicator is left running.
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the
                // previous playlist: true when the service holds nothing yet or already plays that
                // playlist.
                boolean isPlaylistActive = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.matches(playlist))
                        isPlaylistActive = true;
                }

                // Read before the field changes: getShuffleMode and getRepeatMode fall back to the
                // current playlist's modes when preferences are unavailable, so the old playlist's
                // modes carry over to the new one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist and apply any saved settings
                Playlist pl = Audioplayer_1607016103_1dd230b1cd_PlaylistManager.getPendingPlaylist();
                // A null pending playlist leaves everything as it was, including the list, the
                // service and the saved file.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with any active playlist
                    syncWithServicePlaylist(playlist);

                    // Trigger an update of the toggle buttons
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the freshly loaded playlist, now carrying the user's shuffle and
                    // repeat modes, back through the manager.
                    savePlaylist();

                    // If an active playlist was found, make use of it
                    if (isPlaylistActive) {
                        // Associate the service with this activity's playlist
                        audioService.setPlaylist(playlist);
                        // Every hand-off of a playlist to the service in this class resets
                        // startPosition to 0 so playback begins at the start of the track.
                        audioService.startPosition = 0;
                    }

                    // Update list and playback button states and start
                    // progress updates job as needed...
                    refreshPlaybackUi();

                    // Start the blinking job if the service exists and it's in the Paused state
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A paused service on this playlist keeps the current-time text blinking,
                        // as onServiceConnected also does after binding.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so rebuild from the resource arrays;
                // startPlaylistExpand also starts the refresh progress.
                startPlaylistExpand();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without savePlaylist because the expand
                // request already asks the manager to save after expanding.
                boolean isPlaylistActive = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.matches(playlist))
                        isPlaylistActive = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist and apply any saved settings
                Playlist pl = Audioplayer_1607016103_1dd230b1cd_PlaylistManager.getPendingPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with any active playlist
                    syncWithServicePlaylist(playlist);

                    // Trigger an update of the toggle buttons
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

	                // If an active playlist was found, make use of it
	                if (isPlaylistActive) {
		                // Associate the service with this activity's playlist
		                audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;
	                }
                }

                // Runs even when no pending playlist was found, so the refresh progress always
                // ends once expansion reports back.
                stopProgressUpdates();
            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException on any other string, so the manager must send an exact
                // name.
                String statusStr = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only an expansion failure affects this activity; other error statuses
                        // leave the progress indicator as it is.
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Assumed non-null after onCreate: several methods call recyclerView.getAdapter() without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current playlist: built in onCreate, replaced by the manager's pending
     * playlist on load or expand, or by the service's own instance when they match; null until one
     * of these happens.
     */
    private Playlist playlist;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set by cacheServiceConnection; while it is null, context-menu cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private CacheConnection cacheEntry;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass over the playlist that reconciles each cache entry's flags with the files on
     * disk and, when the audio service is present, with what it is playing; it returns a Boolean
     * telling onPostExecute whether the list must be redrawn. The `player` field must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1607016103_1dd230b1cd player;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // With no playlist or no cache service there is nothing to reconcile; false keeps
            // onPostExecute from redrawing the list.
            if (player.playlist == null || player.audioCacheService == null) {
                // Even if a cache sync cannot be done, return a value for consistency.
                return changed;
            }
            // Both settings are read once per pass; a change during the pass takes effect on the
            // next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isQueueEnabled();

            if (player.audioService != null) {
                // We have an AudioServiceConnection

                boolean isCurrentTrack = player.playlist.matches(player.audioService.getPlaylist());
                AudioItem currentItem = isCurrentTrack ? player.audioService.getCurrentItem() : AudioItem.empty();

                int size = player.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked once per item so cancel(true) from onStop stops the loop at the next
                    // row.
                    if (isCancelled())
                        break;

                    AudioItem audioItem = player.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;
                    boolean isCurrentItem = audioItem.isSameItem(currentItem);

                    // Rows the cache does not know are skipped for file reconciliation, though the
                    // current-track block below still runs for them.
                    if (player.audioCacheService.contains(uri)) {
                        // If not ready to be used from the cache, synchronize
                        CacheItem item = player.audioCacheService.getCacheItem(uri);
                        // Marked cached but the file is gone, or caching is disabled: the flag is
                        // cleared. For example, with caching turned off every cached row is
                        // unmarked on the next pass.
                        if (item.cached) {
                            boolean found = false;
                            if (cacheEnabled && player.audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(player.audioCacheService.getCachePath(item.fileName)).exists()) {
                                found = true;
                            }

                            // The item is marked used by the cache,
                            // so reset it and synchronize.
                            if (!found) {
                                player.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean found = false;
                            if (cacheEnabled && player.audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(player.audioCacheService.getCachePath(item.fileName)).exists()) {
                                found = true;
                            }

                            if (found) {
                                // The item has not yet been marked used by the cache,
                                // so make it so.
                                player.audioCacheService.setCached(uri, true);
                            } else {
                                // The file was not found in the cache, so reset
                                // the cache item
                                player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = item.state;
                        // Queued downloads start only when queueing is enabled, and only for
                        // remote tracks that are not live streams.
                        if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                            // Start downloading queued items
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                player.audioCacheService.startDownload(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (isCurrentTrack == false || isCurrentItem == false)) {

                            // The item is no longer playing
                            player.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                            changed = true;
                        }
                    }
                    // Handle current track synchronization
                    if (isCurrentTrack && isCurrentItem) {
                        if (player.audioService.isPlaying()) {
                            if (player.audioService.isStreaming()) {
                                // Streaming
                                player.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                // Playing downloaded track
                                player.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (player.audioService.isPaused()) {
                            player.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // We don't have an AudioServiceConnection

                int size = player.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = player.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;
                    if (player.audioCacheService.contains(uri)) {
                        CacheItem item = player.audioCacheService.getCacheItem(uri);
                        if (item.cached) {
                            boolean found = false;
                            if (cacheEnabled && player.audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(player.audioCacheService.getCachePath(item.fileName)).exists()) {
                                found = true;
                            }

                            // The item is marked used by the cache,
                            // so reset it and resynchronize.
                            if (!found) {
                                player.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean found = false;
                            if (cacheEnabled && player.audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(player.audioCacheService.getCachePath(item.fileName)).exists()) {
                                found = true;
                            }

                            if (found) {
                                // The item has not yet been marked used by the cache,
                                // so make it so.
                                player.audioCacheService.setCached(uri, true);
                            } else {
                                // The file was not found in the cache, so reset
                                // the cache item
                                player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute relies on every return path yielding a Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task must not touch the views, which onStop may already have released.
            if (isCancelled())
                return;

            Boolean changed = (Boolean)result;
            // Redraws only when the pass changed some cache entry.
            if (changed) {
                if (player.recyclerView != null) {
                    RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when Playlist.isExpandable finds the track arrays expandable; it decides whether onStop
     * saves the playlist and onRestart reloads or re-expands it, and it survives recreation
     * through saved state.
     */
    private boolean playlistExpandable;
    // If true, will start auto playback after loading or expanding the playlist
    private boolean autoPlayPending;
    private boolean activityRetained;
    /**
     * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the progress once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Index into AppTitles, used for the app title in the fallback share text; -1 until onCreate
     * takes the default.
     */
    int playlistIndex = -1;

    // Saved values for the current track info dialog.
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live stream whose uri equals this value skips the stream-info fetch in onPrepareDialog and
     * shows empty stats instead; the value is saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * The row whose info dialog 3 is fetching; saving it lets a recreated activity show the
     * progress state again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ringtone request in flight across permission dialogs: 1 ringtone, 2 notification sound, 3
     * alarm sound (the same numbers as the context-menu groups), -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row index of that request, -1 when none is pending.
     */
    private int pendingRequestIndex = -1;

    /**
     * The flags below start true and nothing in this class changes them; each one controls whether
     * its context-menu entry is added and acted upon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Sets up views, restores saved state and reads launch extras, then either starts the playlist
     * work itself or, when the manager is already busy, waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1607016103_1dd230b1cd_activity_title);

        // The stub is swapped for the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(ViewStub.NO_ID);
            if (music_controls.inflate() == null)
                music_controls.setVisibility(View.GONE);
        }

        // The two buttons are cached in fields so updatePlayPauseButtons can toggle them without
        // repeated lookups.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain this RecyclerView; the adapter is attached later by
        // refreshAdapter once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Optimize
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not chosen yet", so the default title index is taken only on first creation of
        // this instance.
        if (playlistIndex == -1)
            playlistIndex = AppTitles.getDefaultIndex(this);

        // Becomes true when a track info dialog was showing or its fetch was pending; it forces a
        // max age of 0 for the playlist load below.
        boolean showPlaylistProgress = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showPlaylistProgress = showingTrackInfo;
            // Key spellings must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showPlaylistProgress = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and playlist are both ready; -1
            // means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic playback from track 0 happens only on a fresh launch, so a rotation or a
        // return from the player notification does not restart playback.
        autoPlayPending = savedInstanceState == null && fromNotification == false;

        // When the manager is idle this activity starts the work; otherwise a load or expand is
        // already running and its result will arrive through PlaylistManagerReceiver.
        if (Audioplayer_1607016103_1dd230b1cd_PlaylistManager.isActive(this) == false) {
            // This activity handles loading or expanding the playlist.

            // Check for any asset playlist files
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1607016103_1dd230b1cd_track_types,
	                R.array.Audioplayer_1607016103_1dd230b1cd_track_files);

            if (playlistExpandable) {
                // A playlist is available, so indicate that we need to show an action
                needRefreshAction = true;

                // Use a one day age limit unless track info is being shown or fetched
                long maxAge = !showingTrackInfo && !showPlaylistProgress ? 86400000L : 0L;

                // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // after onStart has registered the receiver.
                startPlaylistLoad(maxAge);
            } else {
                // No expandable playlist, so build one from the resources

                PlaylistExpander pe = new PlaylistExpander(this);
                // Asset subfolder of the tracks; it becomes the playlist's folder, prefixed to
                // asset paths for track info and passed to SetRingtoneService.
                pe.folder = "Audioplayer_1607016103_1dd230b1cd/playlist_24";
                PlaylistExpander expander = pe.fromResources(this,
                        R.array.Audioplayer_1607016103_1dd230b1cd_track_files,
                        R.array.Audioplayer_1607016103_1dd230b1cd_track_titles,
                        R.array.Audioplayer_1607016103_1dd230b1cd_track_descriptions,
                        R.array.Audioplayer_1607016103_1dd230b1cd_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so this path never waits for a manager broadcast.
                playlist = expander.build();

                // Attaches the adapter now; autoplay inside refreshAdapter needs the service,
                // which usually is not bound this early, so onServiceConnected handles it later.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the values
            // restored from saved state.
            if (savedInstanceState == null) {
                // Check for any asset playlist files
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1607016103_1dd230b1cd_track_types,
	                    R.array.Audioplayer_1607016103_1dd230b1cd_track_files);
                needRefreshAction = playlistExpandable;
            }

            // No menu item exists yet, so startProgressUpdates only sets startProgressWhenReady
            // and onCreateOptionsMenu starts the visible progress.
            if (Audioplayer_1607016103_1dd230b1cd_PlaylistManager.isExpanding(this)) {
                // Start progress bar updates
                startProgressUpdates();
            }
        }

        // Allow volume controls to adjust media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place ads
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the text colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Chooses the primary color for play, pause, previous, next and the three text views, and a
     * secondary color for the shuffle and repeat indicators. -1, which is also the int value of
     * opaque white 0xFFFFFFFF, selects the theme-derived color; if the theme attribute resolves to
     * 0 the previous primary value stays.
     */
    private void applyToolbarColors(int toolbarPrimary) {
        if (toolbarPrimary == -1) {
            int primary = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primary != 0) {
                boolean dark = ThemeUtils.isDarkTheme(this, primary);
                toolbarPrimary = ThemeUtils.getPrimaryTextColor(dark);
                colorPrimaryValue = toolbarPrimary;
            }
        } else {
            colorPrimaryValue = toolbarPrimary;
        }

        // Secondary equals primary unless a toolbar theme is found to derive a dimmer variant from
        // the primary.
        colorSecondaryValue = colorPrimaryValue;

        int primary = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primary != 0) {
            boolean dark = ThemeUtils.isDarkTheme(this, primary);
            colorSecondaryValue = ThemeUtils.getSecondaryTextColor(dark, colorPrimaryValue);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(colorPrimaryValue);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(colorPrimaryValue);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(colorSecondaryValue, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(colorSecondaryValue, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(colorPrimaryValue);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no swatch; the control pane keeps its background and only the text colors are
        // reapplied.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission; if the permission is now granted the pending ringtone
     * request resumes, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: { // Write settings permission
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                        startRingtoneRequest(pendingRequestCode, pendingRequestIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control pane clicks. Play, pause and stop do nothing until the service is bound; previous
     * and next go to the service only when it plays this playlist, and otherwise just move this
     * playlist's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // The service always takes this activity's playlist on play, starting at its
                    // current index or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (itemId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Activity only
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist() == true) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Activity only
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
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
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist row, as set by
     * onItemContextMenu; an item id of -1 belongs to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Stores the row and shows progress dialog 3, whose onPrepareDialog starts the
            // metadata fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a sound needs the write-settings permission first; without it the code and
            // row are stored and the flow resumes from onActivityResult.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // Shares buildNowPlayingText for the chosen row, or shows an error toast when
                    // the row or the playlist is missing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, playlistIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Downloads a remote, non-live track and then plays it: the PendingIntent starts
            // AudioService's PLAY for this row and carries a second PendingIntent that reloads the
            // saved playlist through the manager.
            case 11:
                // Play a downloaded track, downloading it first if needed
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so a later one does not match and replace an earlier one.
                        int requestCode = RequestCodes.next();

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607016103_1dd230b1cd_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1607016103_1dd230b1cd_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1607016103_1dd230b1cd_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // Uses the bound cache service when available, otherwise sends the
                            // same download request as an intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without playback; remote, non-live tracks only.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Start playing the selected track
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing; auto-resume is turned off first.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // A row that is playing is sought to 0 and its cached position reset; any other row
            // only has its cached position reset, which needs the bound cache service.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean rewound = false;
                    if (playingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the downloaded file through the bound cache service or, if unbound, through
            // a DELETE intent.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports consumed, even when its preconditions skipped the action.
        return true;
    }

    /**
     * Shows share as an action button when enabled, keeps refresh only when the playlist is
     * expandable, and starts progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgressUpdates();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist; shuffle choices leave itemSelected false, so the item is
     * still passed to the base class after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing text and uri when it has a
                // track, otherwise from this playlist's current row, and falls back to the app
                // title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Our audio service is active, so get any track
                    // and/or stream URL as the basis for
                    // the share text.
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0) {
	                    // The no_track placeholder is not worth sharing, so it leaves the text
	                    // empty.
	                    if (!currentText.equals(getString(R.string.no_track)))
		                    shareText = getString(R.string.listening_to, currentText);
                    }

                    // Append the stream URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
	                }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppTitles.getTitle(this, playlistIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                // Returns at once; share never reaches the itemSelected check below.
                return true;
            case R.id.stop:
                // Request that the service stop
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                itemSelected = true;
                break;
	        default:
	        	break;
        }

        if (itemSelected == true)
            // The Activity or service handled the request
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607016103_1dd230b1cd_activity_title);
    }

    private static String getEventName() {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager's three types to display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    /**
     * Formats "title (artist, album, year)", skipping empty parts and appending the uri when the
     * item allows sharing it. For example, title "Song", artist "A", no album and year "1999"
     * gives "Song (A, 1999)". Without a title the uri alone is used, and the result always goes
     * through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String prefixText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                prefixText = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                prefixText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, prefixText);
    }

    /**
     * Dialog 2 shows collected track info; dialog 3 is an indeterminate progress dialog shown
     * while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info; the view is inflated here for use during onPrepareDialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().
                        a(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag so recreation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        b();
                break;
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the fetch and removes dialog 3 so the next showDialog(3) builds
                        // it again and restarts a fetch; with no task running the cancel has no
                        // effect.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * For dialog 2 it copies the saved fields into the view, hiding each optional field with its
     * heading and divider when empty; for dialog 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Populate the track info fields with the saved values
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Handle the Artist field...
                    View line, heading;
                    // Show the detail (and its headings) or not
                    // depending on whether artist text is available
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Handle the Album field...
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Handle the Year field...
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Handle the Shoutcast field...
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Handle the Description field...
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Only do this if there is some text to display
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Picks the fetcher by item type: live streams use StreamInfoTask unless
                // isNewTrackTitle rejects the uri, assets use AssetInfoTask, and everything else
                // uses FileMetadataTask; each callback ends in showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // It's a live stream
                        if (isNewTrackTitle(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public void processComplete(StreamStats result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }
                        // A rejected stream uri shows the dialog with empty stats, without network
                        // work.
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void processComplete(StreamStats result) {
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Open as an AssetFileDescriptor
                            String uri = item.uri;
                            String subPath = playlist.folder;
                            // For example, folder "F" and uri "song.mp3" give "F/song.mp3"; with a
                            // null or empty folder the uri alone is the asset path.
                            String path = subPath != null && !"".equals(subPath) ? subPath + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is stored compressed.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch(IOException e) {
                            // On failure the dialog still appears, with empty stats, through the
                            // same path as success.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Show empty fields
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            return;
                        }
                    }

                    FileMetadataTask fileTask = new FileMetadataTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { item.uri });
                    return;
                }

                // Nothing to get info for, so remove the progress dialog
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                break;
            }
        }

    }

    /**
     * True when the uri differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewTrackTitle(String path) {
        if (path != null) {
            if (path.equals(lastBadHtml) == false)
                return true;
        }
        return false;
    }

    /**
     * Task callbacks may arrive off the main thread, so all dialog work is posted to uiHandler:
     * remove the progress dialog, fill the fields, reset the scroll, set the flag, then show
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, result);

                    // Remove any saved scroll positions
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackTitle(item.uri);
                }
            });
    }

    /**
     * Fills the dialog fields from the item and optional stream stats, and always blanks artist,
     * album and year, so those rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStats result) {
        String status;
        // The empty stats instance is compared by identity, so only real fetch results produce the
        // listener summary.
        if (result != null && result != StreamStats.empty()) {
            // A result was returned
            String newLine = System.getProperty("line.separator");
            // For example, item title "Radio" and stream title "Song" give "Radio", a blank line,
            // then "Song".
            if (result.getTitle().length() > 0) {
                // Pair the stream title with the item title
                trackInfoTitle = item.title + newLine + newLine + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero status reads as online; the next lines report current and unique
            // listeners, peak, maximum and bitrate.
            status = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Show the item title
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist());
    }

    // Brings the given playlist in line with the service's active playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no playlist nothing is handed over.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.prepare();
            // For a different playlist id with matching content, the service's position is carried
            // over: its current index is kept if it still points at the service's current item,
            // otherwise the item is searched in the new playlist by identity and then by uri.
            if (!activePlaylist.equalsById(playlist)) {
                // Content that does not match returns without giving the service the new playlist.
                if (!activePlaylist.matches(newPlaylist))
                    return;

                int index = activePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied only when the service already had a playlist.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * A missing stored value gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
     * makes valueOf throw. Null is returned only when no preferences object is available.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ?  ShuffleMode.valueOf(settings.getString(SETTING_PROPERTY_SHUFFLE_MODE,
                ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the secondary color, while SHUFFLE only changes the tint
     * to primary and keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        int color;
        Drawable icon;

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	                imageButton.setImageDrawable(icon);
                    color = colorSecondaryValue;
                    break;
                }
                case SHUFFLE: {
                    color = colorPrimaryValue;
                    break;
                }
                default: {
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	                imageButton.setImageDrawable(icon);
                    imageButton.setColorFilter(colorSecondaryValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, then to the service's playlist, updates the indicator,
     * persists the mode and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean matchesActivity;
                // The service's playlist is reshuffled only when it does not already share this
                // playlist's order, so shared instances are not shuffled twice.
                if (playlist != null)
                    matchesActivity = svcPlaylist.sharesOrderWith(playlist);
                else
                    matchesActivity = false;
                if (matchesActivity == false)
                    svcPlaylist.shuffle();
            }
        }

        // Reflect any change
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Save the value
                editor.putString(SETTING_PROPERTY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * A missing stored value gives OFF; an unknown stored name makes valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? RepeatMode.valueOf(settings.getString(SETTING_PROPERTY_REPEAT_MODE,
                RepeatMode.OFF.name()))
                : null;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ in tint, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;
        Drawable icon;

        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	                imageView.setImageDrawable(icon);
                    color = colorSecondaryValue;
                    break;
                }
                case ONE_TRACK: {
	                icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
	                imageView.setImageDrawable(icon);
                    color = colorPrimaryValue;
                    break;
                }
                case ALL_TRACKS: {
	                icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	                imageView.setImageDrawable(icon);
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    color = colorPrimaryValue;
                    break;
                }
                default: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	                imageView.setImageDrawable(icon);
                    imageView.setColorFilter(colorSecondaryValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its setter while the playlist field is set directly, so both
     * agree before the mode is persisted.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Reflect any change
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Save the value
                editor.putString(SETTING_PROPERTY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    private SharedPreferences getPrefs() {
        // A file named by PREFS_CLASS_NAME holds the shuffle and repeat modes, while the list
        // position uses getPreferences, the file private to this activity class.
        return getSharedPreferences(PREFS_CLASS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first fully visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's player
     * state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save the first completely visible list position
                    editor.putInt(PREF_INDEX, listIndex);
                    // Save the Playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playing counts only when the service is on this playlist; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying == true && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so posted work runs on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    // Save a managed status toast to avoid creating multiple Toast objects
    private Toast statusToast = null;
    /**
     * Starting colors used until applyToolbarColors resolves the theme.
     */
    private int colorPrimaryValue = 0xDFFFFFFF;
    private int colorSecondaryValue = 0xDFFFFFFF;

    /**
     * audioServiceBinding stops onStart from issuing a second bind while one is pending; onStop
     * resets both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    private boolean audioServiceBinding = false;

    /**
     * On connection it takes the service from the binder, refreshes the pane, resumes blinking
     * when paused, then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, so later steps check audioService before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;

            // Refresh the bottom player pane
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    // If the player is paused, start blinking the time display
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // When the service holds a matching playlist, the activity and the adapter
                    // adopt the service's instance so both follow one set of indices.
                    if (playlist.matches(activePlaylist)) {
                        // Use the service's instance of this playlist
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                } else {
                    // Give the service this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play as indicated
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the player buttons
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference remains until onDestroy clears it.
            audioServiceBound = false;
        }
    };

    /**
     * Every broadcast is ignored while the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false)
                return;

            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                // Get any extras from the intent
                String stateStr = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name: a null makes valueOf throw
                // NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear any current track title unless the no-track text is shown
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;

                        setTrackTitleText("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the current time display
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Redraws the list after any state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null between onStop and the next refreshPlaybackUi, so position
                // updates in that window are dropped.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                // Either now playing text can be assigned from an intent extra or
                // a default string can be used
                if (titleText != null && titleText.length() != 0) {
                    // When stopped, clear the title
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                titleText = "";
                        }
                    }
                }
                else
                    titleText = getString(R.string.no_track);

                setTrackTitleText(titleText);
            } else if ("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    /**
     * idx is the ringtone request code and resId the playlist row; the positive button opens the
     * system write-settings page for this package with request code 50, and any other outcome
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int idx, int resId) {
        pendingRequestCode = idx;
        pendingRequestIndex = resId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
			        switch (which) {
				        case DialogInterface.BUTTON_POSITIVE: {
					        // Ask the user for permission
					        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
					        startActivityForResult(intent, 50);
					        break;
				        }
				        case DialogInterface.BUTTON_NEGATIVE:
				        default: {
					        pendingRequestCode = -1;
					        pendingRequestIndex = -1;
					        break;
				        }
			        }
		        }
	        }, new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface arg0) {
			        pendingRequestCode = -1;
			        pendingRequestIndex = -1;
		        }
	        });
    }

    /**
     * Request codes 1 to 3 are the ones startRingtoneRequest passes to requestPermissions; the
     * pending request is cleared after every result, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request was cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * The storage permission is also required: when already granted the sound is set at once,
     * otherwise the request code and row wait in the pending fields until
     * onRequestPermissionsResult.
     */
    private void startRingtoneRequest(int requestCode, final int resId) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = resId;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Rationale is useful for context-specific information about the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog and request the permission again if needed
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btnId) {
                                switch (btnId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request that the OS ask the user for confirmation
                                        ActivityCompat.requestPermissions(Audioplayer_1607016103_1dd230b1cd.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // In case the dialog is cancelled, reset the pending info
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(resId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(resId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(resId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a valid row, a track that is not a live stream,
     * and for ringtones a phone radio; only then does SetRingtoneService receive the item, folder
     * and sound type.
     */
    private void setRingtoneOrSound(int resId, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(resId))
                audioItem = playlist.getItem(resId);

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when the device reports no phone radio; without a TelephonyManager it is assumed
     * present.
     */
    private boolean isMobileNetwork() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int iPhoneType = tm.getPhoneType();
            if (iPhoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
            return true;
        return false;
    }

    /**
     * The same click listener serves both buttons, telling them apart by button id; the cancel
     * listener covers dismissing the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener btnListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message).a(btnListener).b(btnListener).a(cancelListener)
                .b().show();
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queuing toasts.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Stores a resource-built playlist as pending before starting the manager, then sends the
     * resource array ids and file name with save-after-expand set; the result returns as
     * PLAYLIST_EXPANDED and the refresh progress starts now.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1607016103_1dd230b1cd_PlaylistManager.class);

        PlaylistExpander pe = new PlaylistExpander(this);
        pe.folder = "Audioplayer_1607016103_1dd230b1cd/playlist_24";
        pe.loadMode = LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audioplayer_1607016103_1dd230b1cd_PlaylistManager.setPendingPlaylist(pe.build());

        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607016103_1dd230b1cd_track_files);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607016103_1dd230b1cd_track_titles);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607016103_1dd230b1cd_track_descriptions);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607016103_1dd230b1cd_track_types);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016103_1dd230b1cd_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgressUpdates();
    }

    private void stopProgressUpdates() {
        if (refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);
        // Cleared so a later onCreateOptionsMenu does not restart progress that has already ended.
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        // Negative positions from the adapter are ignored before this call.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's cursor first, so the row is highlighted even when the service is not
     * bound; playback needs both the adapter row and the service.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Fetch the track at the specified position
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (track == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropped so the next setTrackTitleText looks the view up again.
        trackTitleView = null;

        // If the service connection was lost, the same play intent is used to bind again;
        // otherwise the pane refreshes now.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds the info entry plus ringtone, notification, alarm and share entries, using the groups
     * onContextItemSelected expects and the row as item id; ringtone appears only on devices with
     * a phone radio.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isMobileNetwork())
                menu.add(1, position, Menu.NONE,
	                R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, Menu.NONE,
	                R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, Menu.NONE,
	                R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE,
	                R.string.audio_context_menu_share);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays; it stops when playback stops or
     * seekBar is null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * On connection it points the cache service at the shared cache file and at this activity's
     * own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Set the cache files to use
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audioplayer_1607016103_1dd230b1cd_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Caches the view lazily; the text is stored even when the view is missing so later checks see
     * it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Needs a known currentTimeView; it stops the timer and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the service once with a START intent, registers the three local receivers, then
     * refreshes the pane; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (audioServiceBound == false && audioServiceBinding == false) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            // Bind to the audio service so that it will stick around
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter systemIntentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            systemIntentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            systemIntentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            systemIntentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            systemIntentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            systemIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, systemIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }

        // Shows the last known state until the service connects and refreshes again.
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is refreshed on return: a previously expanded one is expanded again,
     * a saved one reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1607016103_1dd230b1cd_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
     * Stores the info dialog state, the refresh and progress flags, expandability and the title
     * text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read at save time so onPrepareDialog can scroll back after
                // recreation.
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPause() {
        // Saving here keeps the position even when the activity is killed without onStop.
        super.onPause();

        saveListPosition();
        activityRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If in use, save the playlist
        if (playlistExpandable && Audioplayer_1607016103_1dd230b1cd_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        stopProgressUpdates();
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished tasks
        if (trackInfoTask != null) {
            // The fetch is cancelled so its callback does not post work for a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private static final String PREFS_CLASS_NAME = "com.ixlerel.dev291430.app640530.AudioActivity";
    private static final String PREF_INDEX = "listIndex";
    private static final String SETTING_PROPERTY_REPEAT_MODE = "REPEAT_MODE";
    private static final String SETTING_PROPERTY_SHUFFLE_MODE = "PLAYLIST_MODE";

    private int autoPlayTrackIndex = -1;

    /**
     * The playlist is placed as pending before the service starts so the manager finds it when
     * handling SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1607016103_1dd230b1cd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016103_1dd230b1cd_playlist.json");

        Audioplayer_1607016103_1dd230b1cd_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        // Create the intent
        Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607016103_1dd230b1cd.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1607016103_1dd230b1cd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607016103_1dd230b1cd_playlist.json");
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startProgressUpdates() {
        if (refreshMenuItem != null)
            android.support.v4.view.g.b(refreshMenuItem);
        // True only when the menu item did not exist yet, deferring the start to
        // onCreateOptionsMenu.
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, shows its duration,
     * position, title and buttons and starts progress polling; otherwise it resets the pane to
     * no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // A track is currently available
                    seekBar.setMax(audioService.getDuration());
                    // Update the track title if not already set
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        // The player is playing, so start progress updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    // Ensure that the progress bar is reset
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if (fromUser) {
	                        if (audioService == null)
		                        return;

	                        if (isPlayingCurrentPlaylist()) {
		                        audioService.seekTo(progress);
	                        }
		                    setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
	                    // intentionally blank
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
	                    // intentionally blank
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches a new adapter or swaps the playlist into the existing one, restores the scroll,
     * then runs any pending autoplay if the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1607016103_1dd230b1cd));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrackIndex >= 0) {
            boolean playingTrack = playlist.matches(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback of this playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playingTrack))
                playTrackAt(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        } else {
            // Without a pending fresh-launch autoplay there is nothing more to do.
            if (!autoPlayPending)
                return;
            boolean playingTrack = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingTrack))
                playTrackAt(0);
        }
        autoPlayPending = false;
    }
}
