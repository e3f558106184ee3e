/*
 * Runs an audio player screen: a track list plus play, pause, seek, shuffle and repeat controls
 * that drive a separately running AudioService through intents and a bound reference. The playlist
 * is built straight from resource arrays, or loaded and expanded by the PlaylistManager service,
 * whose local broadcasts hand the result back through a static holder; each result is then
 * reconciled with whatever playlist the audio service already holds. onStart binds the service and
 * registers the local broadcast receivers, onStop undoes both, and the receivers refresh the seek
 * bar, time labels and title. A pending ringtone type and track position are held across the
 * storage and system-settings permission steps and cleared when each flow ends. Context menu items
 * open a track info dialog (id 2), which is preceded by a progress dialog (id 3) while tag or
 * stream metadata is fetched in the background.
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
 * Also serves as the click listener for the transport buttons and as the adapter's listener for
 * row taps and row context menus.
 */
public class Audioplayer_1607014421_5f2b59a0ca extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so every instance shares one rule object; isParentReachable asks it about the
     * "material" case.
     */
    private static AndromoActivity.NavigationRules themeChecker = new AndromoActivity.NavigationRules();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy, so it can still
     * be non-null after the connection drops; every command path null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set only by cacheServiceConnection; when
     * audioCacheService is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate before onStart uses it, because all three receivers are registered
     * through it and it only carries broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track info layout from onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text sections of the track info dialog plus its scroll offset, filled by setTrackInfo or by
     * the tag-reading listener, and carried through onSaveInstanceState and onCreate so a rotated
     * dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; a non-null value saved
     * in the bundle makes onCreate treat the screen as restoring track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch; held so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Only restored from and saved to the bundle here; isNewBadHtml compares a stream uri against
     * it to decide whether a live stream gets a network metadata fetch. volatile makes a write on
     * one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded through PlaylistManager; it chooses the load
     * path in onCreate and makes onRestart reload and onStop save.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * or refreshTrackList first sees both a playlist and a service plays track 0 (unless auto-play
     * wins) and clears it.
     */
    private boolean startupPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run while the refresh menu item does not exist
     * yet; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists get one.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its button and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; onServiceConnected and the PlaylistManager receiver may
     * replace it with another instance, so do not keep references to an old one.
     */
    private Playlist playlist;
    private AudioCacheController cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppTitles.getDefault; passed to AppTitles.getTitle for the
     * fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 in both fields means no ringtone request is pending; they are set together and reset
     * together by every path that ends a request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a rapid series of shuffle or repeat taps replaces the text on screen
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Start values for the control tints until applyToolbarTheme derives real ones.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between a connect and a disconnect callback; bindRequested is set
     * as soon as bindService is called, so onStart does not bind twice while a connection is still
     * arriving.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Flip flag for the paused-time blink; it alternates on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * there even when a background callback posts them.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Playlist position from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over startupPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which lets this activity call
            // the service directly for queries while commands still go through startService
            // intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect the service's
            // state as soon as the connection arrives.
            updatePlayerUi();
            isDebugEnabled();
            // A paused track of this playlist makes the current-time label blink, matching what
            // the state broadcast does for a later pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            // Reconciliation: a non-empty service playlist that isSame as the local one replaces
            // the local instance and is handed to the adapter; an empty or missing one receives
            // the local playlist; a different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this screen's playlist and
                    // starts from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play only starts a track when the service is stopped, or paused on another
                // playlist, so returning to the screen does not interrupt a track that is already
                // playing. Example: intent extra AutoPlayTrack=3 with the service stopped calls
                // playTrackAt(3); both flags are cleared either way, so play happens at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupPlayPending = false;
                } else if (startupPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    startupPlayPending = false;
                }
            }
            // Runs last so the indicators reflect the saved modes even when the playlist was not
            // reconciled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which is why
            // playTrackAt can find serviceBound false while audioService is non-null and rebind.
            serviceBound = false;
        }
    };
    /**
     * Connection for the download cache service, which gives the activity direct access for queue,
     * cancel, delete and file-path queries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Two cache record files are set: one shared by the whole app and one for this
            // activity only.
            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setActivityCacheFile("Audioplayer_1607014421_5f2b59a0ca_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the controller with the connection keeps no stale cache state after the
            // service goes away.
            cacheConnectionState = null;
            isCacheEnabled();
        }
    };
    // Toggles the current-time label on and off while playback is paused.
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            // Visibility 4 is View.INVISIBLE, which hides the label but keeps its space, so the
            // layout does not jump on each toggle; 0 is View.VISIBLE.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Seek-bar refresher that reposts itself every 1000 ms only while the service reports playing,
     * so pausing ends the loop and updatePlayerUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted -1.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)", and a shareable uri is appended after a space; with no title the
     * uri alone is used.
     */
    private String buildListeningText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year are joined with ", " inside one pair of parentheses,
                // keeping that order and skipping empty parts.
                if (hasAlbum || hasArtist || hasYear) {
                    title += (" (");
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += (")");
                }
                text = title;
                if (audioitem.hasShareableUri()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }
                    text += audioitem.uri;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        // The result is always the formatted listening_to string; for a null item or an item with
        // neither title nor uri its argument is "".
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a sound once write-settings access is known; it stores the request,
     * makes sure external storage may be written, then runs startSetRingtone, or waits for the
     * permission reply.
     */
    private void setSoundWithPermission(int pendingRingtoneType, int pendingTrackPosition) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackPosition = pendingTrackPosition;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage access is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, the request is made only after the
            // user agrees in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // which == -1 is DialogInterface.BUTTON_POSITIVE; the request code is
                            // the pending ringtone type (1 to 3), which onRequestPermissionsResult
                            // switches on.
                            case -1:
                                ActivityCompat.requestPermissions(Audioplayer_1607014421_5f2b59a0ca.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Audioplayer_1607014421_5f2b59a0ca.this.pendingRingtoneType);
                                return;
                            // Refusal or any other button drops the pending request.
                            case -2:
                            default:
                                Audioplayer_1607014421_5f2b59a0ca.this.pendingRingtoneType = -1;
                                Audioplayer_1607014421_5f2b59a0ca.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1607014421_5f2b59a0ca.this.pendingRingtoneType = -1;
                        Audioplayer_1607014421_5f2b59a0ca.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt is shown at once with the same
            // ringtone-type request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            return;
        }
        // Menu type 3 (alarm) maps to sound type 4, the value getSoundTypeLabel names as alarm
        // sound; types 1 and 2 pass through unchanged.
        switch (pendingRingtoneType) {
            case 1:
                this.startSetRingtone(pendingTrackPosition, 1);
                break;
            case 2:
                this.startSetRingtone(pendingTrackPosition, 2);
                break;
            case 3:
                this.startSetRingtone(pendingTrackPosition, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run so a later activity result cannot repeat the request.
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON for this screen; the outcome comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.action.LOAD", null, this, Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014421_5f2b59a0ca_playlist.json");
        // onCreate and onRestart pass 86400000 ms (24 hours); onCreate passes 0 when a track info
        // dialog is open or being restored.
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a metadata fetch: the task and pending item are cleared at once, and the switch from
     * progress dialog 3 to info dialog 2 is posted to mainHandler so it runs on the main thread
     * whichever thread delivered the result.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final AudioData audioData) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            // Nothing is shown when mainHandler is null.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, audioData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream or a failed lookup; artist, album and year are
     * blanked so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, AudioData audioData) {
        String shoutcastText;
        // Comparing against AudioData.empty() by reference treats that shared empty value like
        // null.
        if (audioData != null && audioData != AudioData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream song title the dialog title is the item title, a blank line, then the
            // song title; otherwise only the item title.
            this.trackInfoTitle = audioData.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + audioData.getSongTitle()
                    : audioItem.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak, maximum, and bitrate, each from a string resource.
            shoutcastText = new StringBuilder()
                    .append(this.getString(audioData.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(audioData.currentListeners), Integer.valueOf(audioData.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(audioData.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(audioData.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(audioData.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Tints the shuffle button: the accent color while shuffle is on, the secondary color while
     * sequential.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n;
            switch (playlistMode) {
                // Only the sequential case resets the drawable; the shuffle case keeps whatever
                // icon is set and changes only the tint.
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    n = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference in that order, then toasts the optional message; the menu paths pass null,
     * so no toast appears for them.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service copy gets the same mode even when it is a different playlist from this
        // screen's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when hasSameOrder reports an order different
            // from the freshly shuffled local list, or when there is no local list.
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved as the enum name and read back with valueOf by readSavedShuffleMode;
                // commit writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Tints and swaps the repeat icon: OFF uses the plain icon in the secondary color, ONE_TRACK
     * the repeat-one icon in accent, ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.accentColor;
                    break;
                }
                // The colorPrimary filter set in this branch is replaced by the accent filter
                // applied after the switch.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    n = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service, the local playlist and the indicator, then saves it
     * under REPEAT_MODE for getCurrentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        // Saved even when there is no playlist or service, so the choice applies to the next
        // playlist loaded.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Builds and shows the explanation dialog; each caller's click listener treats which == -1 as
     * agreement and any other value, like the cancel listener, as refusal that clears the pending
     * request.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(s).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * Shows exactly one of play or pause; both views are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(final boolean b) {
        // Pause is shown only when the caller reports playing and the service is playing this
        // screen's playlist; visibility 8 is View.GONE.
        boolean playing = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    private static boolean shouldUpdateOnPlay() {
        return true;
    }

    /**
     * False without a cache service or a file name; otherwise true only if the path the cache
     * service gives for the name exists on disk. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes any non-null uri count as new; a null uri is never new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50 after the user
     * agrees; onActivityResult checks access again and resumes through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int pendingRingtoneType, int pendingTrackPosition) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackPosition = pendingTrackPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // The pending pair stays set while the settings screen is open, because the
                    // result comes back in a later callback.
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
                        Audioplayer_1607014421_5f2b59a0ca.this.startActivityForResult(intent, 50);
                        return;
                    }
                    // Refusal or dismissal clears the pending pair, so a later result with code 50
                    // does nothing.
                    case -2:
                    default: {
                        Audioplayer_1607014421_5f2b59a0ca.this.pendingRingtoneType = -1;
                        Audioplayer_1607014421_5f2b59a0ca.this.pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audioplayer_1607014421_5f2b59a0ca.this.pendingRingtoneType = -1;
                Audioplayer_1607014421_5f2b59a0ca.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place in the current track.
     * Example: the service is on track index 5, and the new list holds the same item at index 6;
     * the item is found by indexOf (or by uri) and the new list's index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A static call on Playlist made before any comparison.
                Playlist.syncState();
                // If the service playlist already matches the local one (which the callers have
                // just set to the new playlist), the index step is skipped.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service playlist that is neither matching nor isSame as the new one
                    // belongs to something else; returning here leaves the service untouched.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually on; otherwise the item is looked up in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 means the service playlist has no current position.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) is ignored, leaving the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list's rows show the same playing or
                // paused state as before.
                newPlaylist.state = this.audioService.getState();
            }
            // Reached whenever the service had no playlist or the index step completed; the start
            // position is reset to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single Toast is created once with duration 0
     * (Toast.LENGTH_SHORT) and its text replaced.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Sets the accent and secondary colors and tints the controls with them. -1 means no color was
     * supplied: the accent comes from the primary color of the theme named by toolbar_theme, or
     * stays at its previous value when that attribute is 0.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The secondary color defaults to the accent and is replaced when the toolbar theme
        // supplies a secondary color.
        this.secondaryColor = this.accentColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.accentColor);
        }
        // Play, pause, prev, next, title and both time labels take the accent color; shuffle and
        // repeat take the secondary color.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints do not depend on the shuffle and repeat modes; the indicator methods apply
        // the mode-based colors.
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * n is the playlist position and n2 the sound type (1 ringtone, 2 notification, 4 alarm, as
     * getSoundTypeLabel names them); each failed check shows a long toast naming the problem and
     * stops.
     */
    private void startSetRingtone(final int n, final int n2) {
        // Checked first, so a missing storage volume is reported even when the playlist or item is
        // missing.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(n2)), 1).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(n)) {
                item = this.playlist.get(n);
            } else {
                item = null;
            }
            if (item != null) {
                // Live streams have no fixed file to use as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(n2)), 1).show();
                    return;
                }
                // A ringtone (type 1) is refused on a device without telephony; notification and
                // alarm sounds are still allowed.
                if (!this.hasTelephony() && n2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }
                // The item, its playlist folder and the type go to SetRingtoneService, which
                // reports back with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", n2);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Starts position n on the service. It needs audioService non-null and an adapter item at n;
     * otherwise only the local current index moves. recyclerView must already exist, since it is
     * dereferenced before the null checks.
     */
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        // The item is read from the adapter rather than the playlist, so a position the adapter
        // cannot provide starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(n);
        } else {
            audioItem = null;
        }
        // The whole playlist is handed over with every play so the service plays from the list
        // this screen shows.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // Auto-play is switched off because this is an explicit user choice.
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // With audioService set but the connection dropped, it binds again with flag 1
            // (Context.BIND_AUTO_CREATE) and leaves the UI update to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    // Stays false in this build, so the cache sync and auto-play paths are skipped.
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound type used by startSetRingtone to its display label; any value other than 1, 2
     * or 4 throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int n) {
        switch (n) {
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through PlaylistManager; the outcome arrives
     * as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.class);
        // The template carries the asset folder, type and current modes so the expanded list keeps
        // the user's shuffle and repeat settings.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Audioplayer_1607014421_5f2b59a0ca/playlist_3";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = this.getCurrentShuffleMode();
        playlistExpander.repeatMode = this.getCurrentRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // The template travels through a static holder in PlaylistManager rather than in the
        // intent, so it must be set before the service is started.
        Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607014421_5f2b59a0ca_track_files);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607014421_5f2b59a0ca_track_titles);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607014421_5f2b59a0ca_track_descriptions);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607014421_5f2b59a0ca_track_types);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014421_5f2b59a0ca_playlist.json");
        // Asks the manager to write the expanded list to the JSON file straight away, which is why
        // the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, then performs
     * any pending auto-play or startup play once the service is connected.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as listener, context and menu source,
        // and later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1607014421_5f2b59a0ca));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restored after the adapter change so the saved index refers to rows that exist.
        this.restoreListPosition();
        // Without a connected service the pending flags stay set for onServiceConnected to use.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playTrack = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playTrack)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending means no play and no flag change.
                if (!this.startupPlayPending) {
                    return;
                }
                boolean playTrack2 = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playTrack2)) {
                    this.playTrackAt(0);
                }
            }
            // Cleared after either branch so startup play happens once even when the track was not
            // started.
            this.startupPlayPending = false;
        }
    }

    /**
     * A named file with mode 0 (Context.MODE_PRIVATE); every caller that opens this name shares
     * the saved shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", 0);
    }

    /**
     * The saved preference wins; because a missing key already yields OFF, the playlist and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getCurrentShuffleMode() {
        Playlist.PlaylistMode playlistMode = this.readSavedShuffleMode();
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the saved string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode readSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Uses the activity-private preferences from getPreferences, a different file from getPrefs;
     * with no saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a layout pass; it is saved as
            // 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00, finding the bar lazily when it is not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The main guard for state broadcasts and seeking: true only when the service exists and its
     * playlist isSame as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is 0
     * (TelephonyManager.PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void blinkCurrentTime() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, the only state treated as usable storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh menu item it only sets refreshSpinning, and onCreateOptionsMenu calls this
     * again once the item exists; with an item it acts on it and clears the flag.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Acts on the menu item if present and always clears the deferred flag, so an options menu
     * created later shows no spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Refreshes the controls from the service. When this screen's playlist is playing, it reads
     * the duration, title, position and times and attaches a seek listener; otherwise it disables
     * the bar, zeroes the times, shows no_track and redraws the list.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the title is the no_track text, so text from a NOW_PLAYING_TEXT_CHANGED
                    // broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String trackTime;
                    // A position of -1 means none yet; the bar and label then show 0.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        trackTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    this.setCurrentTimeText(trackTime);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop; it keeps reposting only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only user drags are acted on, and a seek is sent only
                // when this playlist is playing, although the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(n);
                            }
                            setCurrentTimeText(formatTime(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle layout: no seeking, zero times and the no_track title.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // Stops any paused-time blink and leaves the time label visible.
            this.startTitleBlink();
            // recyclerView is dereferenced here, so this branch must not run before onCreate
            // assigns it.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to the screen's JSON file; as with expandPlaylist, the playlist
     * goes through the manager's static holder, which must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.action.SAVE", null, this, Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607014421_5f2b59a0ca_playlist.json");
        // Set after the intent is built but before startService, so the manager finds this
        // playlist when it handles SAVE.
        Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getCurrentShuffleMode());
        this.updateRepeatIndicator(this.getCurrentRepeatMode());
    }

    /**
     * Stops the blink timer and forces the label to View.VISIBLE, because the timer may have left
     * it INVISIBLE; it does nothing if the label was never looked up.
     */
    private void startTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id carries the playlist position
     * n, which is how onContextItemSelected knows which track was chosen.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.get(n);
        if (item != null) {
            // The track info entry (group 6) is added only when the item exists; otherwise the
            // header falls back to a generic title.
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in startSetRingtone.
        if (this.showRingtoneOption && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title reported with analytics events, and also called alongside getAnalyticsEventName in the
     * click and menu paths.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1607014421_5f2b59a0ca_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared rule object with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; other
     * codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Continues the pending request only if both parts are still set, passing it
                // through the storage-permission step.
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                // Access was not granted in settings, so the request is dropped.
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; each command reaches the service as an intent,
     * and taps are ignored while audioService is null.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes this playlist to the service and starts its current index (0 without a
            // playlist), with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With a playlist this sends its current index as is, which may be -1.
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // With no playlist at all a long error toast is shown.
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                if (this.getCurrentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode currentRepeatMode = this.getCurrentRepeatMode();
                switch (currentRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles row context menu choices; the group id selects the action and the item id is the
     * playlist position set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the
        // metadata fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.get(itemId);
                if (selected != null) {
                    this.gettingTrackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first check write-settings access; without it the user is sent through
            // the settings screen, and with it through the storage-permission step.
            case 1: {
                if (this.showRingtoneOption) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Shares text about the chosen track with android.intent.action.SEND; a missing
            // playlist or item shows an error toast instead.
            case 4: {
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.get(itemId);
                        if (selected != null) {
                            final String listeningText = this.buildListeningText(selected);
                            // buildListeningText always returns the formatted listening_to string,
                            // so the app-title fallback applies only if that string comes out
                            // empty.
                            final String shareText = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultColor))
                                    : listeningText;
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
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download-then-play for a downloadable, non-live item: a PLAY PendingIntent carrying
            // the track, playlist id, manager prefix, title and a playlist reload PendingIntent is
            // handed to the cache service to fire once the download completes.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.get(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from PendingIntentIds, so
                        // the play and reload intents are not merged with one another or with
                        // earlier ones.
                        final int requestCode = PendingIntentIds.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", title);
                        }
                        // The nested load intent lets whoever fires the play intent reload this
                        // screen's playlist file first.
                        final Intent newLoadIntent = Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.newLoadIntent(this, "Audioplayer_1607014421_5f2b59a0ca_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), newLoadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets a direct call; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY and the PendingIntent as
                            // extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAndPlay(selected.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
                return true;
            }
            // Queues a download without auto-play, using a DOWNLOAD intent when the cache service
            // is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.get(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                        this.audioCacheService.queueDownload(selected.uri);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selected = this.playlist.get(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the chosen position.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (group 17) act only when the chosen row is the current track of the
            // playlist the service is playing, and switch auto-play off first.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the saved position to 0: the active current track is also seeked to 0 on the
            // service, while any other track only has its cache record reset; the list redraws if
            // anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The cache reset inside this branch needs the cache service; the seek does
                    // not.
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, with a DELETE intent when the cache service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.get(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                        this.audioCacheService.deleteCached(selected.uri);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the screen in a fixed order: the broadcast manager and controls, the list, restored
     * state, launch extras, then either a PlaylistManager load or a direct build from resources,
     * then volume, ad and theme setup.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1607014421_5f2b59a0ca_activity_title);
        // Controls are inflated from a ViewStub; if inflation gives nothing the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView must be assigned here; later code dereferences it without checking.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled once; an instance that already has a color keeps it.
        if (this.defaultColor == -1) {
            this.defaultColor = AppTitles.getDefault(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog and menu state saved by onSaveInstanceState under the
        // same keys.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key string differs from the field name; onSaveInstanceState writes the same key.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack picks a position to play once the service connects; fromNotification
        // suppresses startup play.
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Startup play happens only on a fresh launch (no bundle) that did not come from a
        // notification, so rotations and notification taps do not restart playback.
        this.startupPlayPending = (bundle == null && !fromNotification);
        // Skipped while the manager is already loading for this screen, because its broadcast will
        // deliver the playlist.
        if (!Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014421_5f2b59a0ca_track_types, R.array.Audioplayer_1607014421_5f2b59a0ca_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Expandable lists are loaded through the manager with a 24-hour maximum age
                // (86400000 ms), or 0 while a track info dialog is showing or being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, with the
                // saved modes, and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Audioplayer_1607014421_5f2b59a0ca/playlist_3";
                final Playlist.PlaylistExpander a = playlistExpander.fromResources(this,
                        R.array.Audioplayer_1607014421_5f2b59a0ca_track_files,
                        R.array.Audioplayer_1607014421_5f2b59a0ca_track_titles,
                        R.array.Audioplayer_1607014421_5f2b59a0ca_track_descriptions,
                        R.array.Audioplayer_1607014421_5f2b59a0ca_track_types);
                a.type = Playlist.PlaylistType.AUTOMATIC;
                a.shuffleMode = this.getCurrentShuffleMode();
                a.repeatMode = this.getCurrentRepeatMode();
                a.ownerClassName = this.getClass().getName();
                this.playlist = a.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start during a load, the expandable flags are recomputed, since there is
            // no bundle to restore them from.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607014421_5f2b59a0ca_track_types, R.array.Audioplayer_1607014421_5f2b59a0ca_track_files);
            }
            if (Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view and 3 the indeterminate progress
     * dialog shown during a metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            }
            // The progress dialog's text is set once here; onPrepareDialog(3) starts the actual
            // fetch each time it is shown.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling kills a running fetch and removes the dialog so the next
                // showDialog(3) builds and prepares it again; without a task, cancelling leaves
                // the pending item in place.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is either always shown as an action with the share icon or removed; the
     * refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (this.showShareMenuItem) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is stored for the spinner methods, and a spinner requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; a result that stays false lets the superclass handle the item too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt so refreshTrackList can
            // restore it.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items apply only with a playlist loaded and report not handled without
            // one.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service when it has a track, otherwise from the local
            // current item, and finally falls back to listening_to with the app title.
            case R.id.share: {
                String text = "";
                // The no_track text is not shared; a shareable uri of the service's current item
                // is appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only reached when the local playlist has a current index other than -1.
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultColor))
                        : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but return false, so the superclass method also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream stats, description) is shown with its
                // heading and divider only when its text is non-empty; otherwise all three views
                // are set to View.GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the filled text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            // Chooses how to fetch info: live streams query the stream, asset tracks read tags
            // from the asset, and other tracks read tags from the uri.
            final AudioItem pendingItem = this.gettingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the network query and shows the
                    // dialog with empty stream data at once.
                    if (this.isNewBadHtml(pendingItem.uri)) {
                        this.gettingTrackInfoItem = pendingItem;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.OnStreamInfoListener() {
                            @Override
                            public void onStreamInfo(AudioData audioData) {
                                showTrackInfoDialog(pendingItem, audioData);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // Empty data makes setTrackInfo show only the title and description.
                    this.showTrackInfoDialog(pendingItem, AudioData.empty());
                    return;
                }
                // Tag results replace every dialog field; an empty tag title falls back to the
                // item title, and the stream section is cleared.
                this.gettingTrackInfoItem = pendingItem;
                final TrackInfoTask.OnTrackInfoListener infoListener = new TrackInfoTask.OnTrackInfoListener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened as file descriptors under the playlist folder.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        // openFd throws IOException, for example for an asset stored compressed;
                        // the dialog then shows only the item title and description.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(pendingItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset tracks are read from their uri string.
                final FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item the progress dialog is removed in a posted Runnable, which runs
            // after the current show call has finished.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getCurrentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getCurrentRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from setSoundWithPermission; the work runs only
     * when the first result is 0 (PackageManager.PERMISSION_GRANTED), and an empty result array
     * counts as refusal.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 2);
                }
                break;
            }
            // Alarm requests (type 3) become sound type 4 for startSetRingtone.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after any result, granted or not, including codes passed to
        // the superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed according to the manager's saved
     * status: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            // Other statuses leave the list as it is.
            final PlaylistStatus status = Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, flags and title under the keys onCreate reads; the pending fetch
     * item is written only when one exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers if they are not registered
     * yet, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind, so a bind still in flight is not repeated; onStop resets them
        // after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, keeping registration and unregistration paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs before the service connects, so the first pass usually shows the idle layout until
        // onServiceConnected refreshes it.
        this.updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while one is in progress avoids starting a second SAVE for the same
        // file.
        if (this.playlistExpandable && !Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is reset only after an unbind. A requested bind is undone here even if
        // its connection has dropped or not yet arrived.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Receivers are removed so state broadcasts are not handled while the screen is hidden.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * n is the toolbar background color (-1 for none), used for the controls' background; n2 is
     * handed to applyToolbarTheme, where -1 again means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev291430.app640530.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results: loaded or expanded playlists replace the local one, a
     * missing saved file triggers an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service is updated only if it
                // exists and either has no playlist or holds one that isSame as the old local
                // list.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                final Playlist.PlaylistMode currentShuffleMode = getCurrentShuffleMode();
                // The loaded playlist comes from the manager's static holder, not from the
                // broadcast.
                final Playlist loadedPlaylist = Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved shuffle and repeat modes override whatever the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Reconciles the service first, so the track list and indicators refresh
                    // against the updated playlist.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Writing back straight away stores the overridden modes in the file.
                    savePlaylist();
                    // Hands the new list to the service even when syncServicePlaylist did not, as
                    // long as the service was on this screen's old list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldUpdateOnPlay();
                    updatePlayerUi();
                    isDebugEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, without the save (the expand request already asked for one)
            // and always ending the refresh spinner.
            if ("com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                final Playlist.PlaylistMode currentShuffleMode = getCurrentShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1607014421_5f2b59a0ca_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; only an ERROR carrying a status is examined, and
            // PlaylistStatus.valueOf throws on an unknown status name.
            if (!"com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev291430.app640530.Audioplayer_1607014421_5f2b59a0ca.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies playback broadcasts from the audio service; every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A STATE_CHANGED broadcast must carry the STATE extra; Enum.valueOf throws on a
            // missing or unknown name.
            if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the new title and resets progress,
                    // before any position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears the title, but keeps the no_track text if
                    // that is what is shown.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        shouldUpdateOnPlay();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    // Paused starts the time-label blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows show the current track's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0; nothing is updated while the seek bar is not
            // cached.
            if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(formatTime(intExtra));
                    return;
                }
                isDebugEnabled();
                return;
            }
            // Empty text becomes the no_track text; non-empty text received while the service is
            // stopped and a real title is shown is replaced by "".
            if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title line when
            // it has one.
            if (!"com.ixlerel.dev291430.app640530.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and with the playback state, returning whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audioplayer_1607014421_5f2b59a0ca activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly; a
         * missing playlist or cache service returns false.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both flags are read once per pass, not per track.
                final boolean cacheReadable = NetworkUtils.isCacheReadable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // The current item is the service's only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in, so no track counts as current.
                    final boolean playingThisPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track, so onStop's cancel ends
                    // the pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.get(i);
                        if (track != null) {
                            final String trackUri = track.uri;
                            final boolean isCurrent = track.matches(currentItem);
                            if (this.activity.audioCacheService.contains(trackUri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                // A record marked cached whose file is gone, or whose cache is not
                                // readable, is marked uncached.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A finished download with its file present becomes cached;
                                    // without the file its state goes back to NONE.
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(trackUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the record fetched before the
                                // updates above.
                                final CacheItem.State state = cacheItem.state;
                                // Queued downloads are queued again only when downloading is
                                // allowed and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A record left in PLAYING or STREAMING that is not the track
                                    // being played is set to STOPPED.
                                    this.activity.audioCacheService.setState(trackUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                this.activity.audioCacheService.setState(trackUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-presence checks run; playback states
                    // are left alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.get(i);
                        if (track != null) {
                            final String trackUri = track.uri;
                            if (this.activity.audioCacheService.contains(trackUri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                // Cached records with a readable file are skipped; the others are
                                // marked uncached and count as a change.
                                if (cacheItem.cached) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(trackUri, false);
                                } else {
                                    // Only records in the DOWNLOADED state are reconciled here.
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(trackUri, CacheItem.State.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass and redraws the list only if something changed,
         * the task was not cancelled and the list exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
