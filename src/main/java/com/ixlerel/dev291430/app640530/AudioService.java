package com.ixlerel.dev291430.app640530;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service that the audio screens bind and start. It plays one track of its playlist
 * at a time with a MediaPlayer, moves on by the playlist's repeat and shuffle rules when a track
 * ends, reports every change as a local broadcast, and shows a notification that reopens the
 * playlist's screen while a track is loaded.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Names are broadcast and read back with valueOf. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.ixlerel.dev291430.app640530.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";

	/** The live service, for the playlist hooks that the playlist services call from their worker threads. */
	private static volatile AudioService instance;

	/** Tracks started since a caller last reset it; the screens set 0 with each playlist they hand over. */
	public int trackIndex;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/** The track in the player; the playlist's current index may already point elsewhere. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private int playerType;
	/** Title given with a PLAY request; it names the track that request starts. */
	private String requestedTitle;
	/** A PLAY request for a playlist that the service does not hold yet: its id and track. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * While true, STOP keeps the track's position, and when the next track played is that one it
	 * starts there. Every PLAY sets it back to true.
	 */
	private boolean resume = true;
	private String resumeUrl;
	private int resumePosition;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			requestedTitle = intent.getStringExtra(EXTRA_TITLE);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The track belongs to a playlist this service does not hold: ask for it and play once
				// onPlaylistLoaded hands it over.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() != 0) {
				playlist.previous();
				startTrack(null);
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack(null);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	/** A freshly loaded playlist, from the playlist service's worker thread. */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** A freshly expanded playlist, from the playlist service's worker thread. */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** Gives the playlist to a live service whose PLAY request waits for it and whose track it holds. */
	private static void handOver(final Playlist fresh) {
		final AudioService service = instance;
		if (service == null || fresh == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (fresh.id != null && fresh.id.equals(service.pendingPlaylistId) && fresh.isValidIndex(service.pendingTrackIndex)) {
					service.pendingPlaylistId = null;
					service.playlist = fresh;
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/** Plays the playlist's track; a paused current track goes on where it stopped. */
	private void play(int index) {
		pendingPlaylistId = null;
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (state == PlaybackState.Paused && item.matches(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			startTrack(requestedTitle);
		}
		requestedTitle = null;
		resume = true;
	}

	/** Loads the playlist's current track into a new player and prepares it; a null title takes the track's. */
	private void startTrack(String title) {
		AudioItem item = playlist.getCurrentItem();
		releasePlayer();
		currentItem = item;
		trackIndex++;
		nowPlayingText = title != null ? title : (item.title != null && item.title.length() != 0 ? item.title : item.url);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (currentItem.url.equals(resumeUrl)) {
			mp.seekTo(resumePosition);
		}
		resumeUrl = null;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			startTrack(null);
		} else {
			stop(false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** Stops, then reports that the track could not be played. */
	private void fail() {
		String message = getString(R.string.audio_service_unable_to_play, nowPlayingText);
		stop(false);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void stop(boolean keepPosition) {
		if (keepPosition && resume && (state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.trackType.isLiveStream()) {
			resumeUrl = currentItem.url;
			resumePosition = player.getCurrentPosition();
		}
		releasePlayer();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
			stopSelf();
		} else {
			startForeground(R.id.audio_service_notification, buildNotification());
		}
	}

	/** Names the track; a tap reopens the playlist's screen as opened from the notification. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true);
		if (playlist != null && playlist.owner != null) {
			Intent intent = new Intent().setClassName(this, playlist.owner)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Position in ms, -1 when no track is ready. */
	public int getPosition() {
		return hasTrack() && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return hasTrack() && state != PlaybackState.Preparing ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Nothing is playing or paused: the player is idle or still preparing. */
	public boolean isLoading() {
		return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
	}

	/** The track comes over the network. */
	public boolean isStreaming() {
		return hasTrack() && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return player != null;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False: a kept position is dropped, and a STOP before the next PLAY keeps none. */
	public void setResume(boolean resume) {
		this.resume = resume;
		if (!resume) {
			resumeUrl = null;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getDefaultRepeat() {
		return Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getDefaultShuffle() {
		return Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
