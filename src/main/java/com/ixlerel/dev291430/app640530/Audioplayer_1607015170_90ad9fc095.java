/*
 * Shows one playlist of audio tracks in a RecyclerView, controls playback through a bound
 * AudioService, and offers per-track actions such as track info, ringtone, notification and alarm
 * sounds, sharing and offline caching. The list is either built at once from resource arrays in
 * onCreate or, when it is expandable, requested from the PlaylistManager service, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into the playlist field. onStart binds
 * the audio service and registers the receivers, and onStop saves the list, cancels the cache
 * sync, unbinds and unregisters. mergePlaylist, playTrack and the service connection keep the
 * activity's list and the service's list in step. Repeat and shuffle modes are stored in shared
 * preferences and applied to both lists, and track details are fetched by background tasks into
 * the trackInfo fields that dialog 2 shows once progress dialog 3 is done.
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

public class Audioplayer_1607015170_90ad9fc095 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Mirrors the audio service's local broadcasts on the controls. onStart registers it for
	 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
	 * TRACK_CHANGED has no branch below, so it changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check comes before the action is looked at, so every broadcast is dropped while
			// the service plays another list or while no service is connected. A null audioService
			// makes isPlayingCurrentPlaylist false, so errors from another list never overwrite
			// this screen's title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev291430.app640530.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to hold the exact name of a PlaybackState constant. A
				// missing extra or an unknown name throws inside onReceive.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
				switch (state) {
					// A new track is starting. Its text is shown, the pause button replaces play,
					// any blink stops, and the position resets to 0:00 because no duration is
					// known yet.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// refreshPlaybackUi reads the duration and position again, which prepareation
					// only now makes available, and starts the one-second progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					// A paused track makes the current-time label blink through blinkController
					// until a Preparing, Playing or Stopped state arrives.
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					// The title is blanked only when it shows something other than the no_track
					// text. statusText holds the last text given to setTrackTitle, so the
					// placeholder is left alone.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can repaint them from
				// the new state. recycler is assumed set, because onCreate assigns it before any
				// receiver is registered.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev291430.app640530.broadcast.POSITION_CHANGED".equals(action)) {
				// The progress uses the same units as the seek bar maximum, which
				// refreshPlaybackUi sets from getDuration, and TimeFormatter turns the same value
				// into the label text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev291430.app640530.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
			} else if ("com.ixlerel.dev291430.app640530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no_track placeholder. A real text is replaced
				// by "" while the service is stopped and the title already shows something else,
				// so a stopped player doesn't bring back a track name.
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.ixlerel.dev291430.app640530.broadcast.ERROR".equals(action)) {
				// A null message is ignored. Any other message replaces the title and becomes
				// statusText, so it survives recreation.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles the answers to LOAD and EXPAND requests. LOADED adopts the stored list and saves it
	 * again. NOT_LOADED falls back to expanding. EXPANDED adopts the new list and hides the
	 * refresh indicator. ERROR with ERROR_EXPANDING only hides the indicator. PLAYLIST_SAVED is
	 * registered but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is worked out before the playlist field is replaced. It is true when the
				// service has no list yet or is following the old list, so the service keeps
				// following this screen once the new list is in place.
				boolean mustAutoPlay = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				// Both getters prefer the modes saved in preferences, so the loaded list's own
				// repeat and shuffle modes are overwritten with the user's last choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list is passed through the manager's static current playlist, not
				// through the broadcast intent.
				Playlist newPlaylist = Audioplayer_1607015170_90ad9fc095_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The field itself is passed, so mergePlaylist aligns the current index with
					// the track the service is really playing before the adapter sees the list.
					mergePlaylist(playlist);

					setupAdapter();
					updateIndicators();

					// The loaded list is written back at once, with the saved modes and the merged
					// index applied.
					savePlaylistToFile();

					// When autoplay is needed, the service gets the new object even if
					// mergePlaylist returned early for a different list.
					if (mustAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// refreshPlaybackUi never starts the blink, so a paused player on this list
					// needs it started here.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager delivers no stored list, the list is built anew from resources.
				// expandPlaylist also turns on the refresh indicator, which the EXPANDED or ERROR
				// answer turns off.
				expandPlaylist();
			} else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption steps as LOADED, but without savePlaylistToFile, because
				// expandPlaylist asked the manager to save after expanding, and without refreshing
				// the playback controls.
				boolean mustAutoPlay = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1607015170_90ad9fc095_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupAdapter();
					updateIndicators();

					if (mustAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The indicator is hidden even when the manager reports EXPANDED without a list,
				// so the spinner never stays on.
				hideRefreshIndicator();
			} else if ("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.STATUS");
				if (code != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// triggers a response, and any other status is ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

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
	 * Handles Audio Cache synchronization
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute. doInBackground reads activity.playlist without a null check,
		 * so an unset field throws on the worker thread.
		 */
		Audioplayer_1607015170_90ad9fc095 activity;

		/**
		 * Reconciles the cache service's entries for every track with the files on disk and, when
		 * the audio service is connected, with the player state. The result is a Boolean that is
		 * true when any entry was rewritten, and it is false when there is no playlist or no cache
		 * service.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, the current item is replaced by
					// AudioItem.empty(), so the row checks below compare against that item, not
					// against a track from an unrelated list.
					boolean isPlayingCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem currentPlayingItem = isPlayingCurrentList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int listCount = activity.playlist.size();
					// The loop checks isCancelled on each step, so the cancel issued in onStop
					// ends it early.
					for (int i = 0; i < listCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String playableUri = item.uri;
							boolean isCurrentTrackInfo = item.matches(currentPlayingItem);

							if (activity.audioCacheService.hasItem(playableUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(playableUri);
								// A cached flag is not trusted unless the file exists at
								// getCachePath(cacheKey). With caching disabled, cacheFileExists
								// is false, so every cached flag is cleared. Example: cached=true,
								// cache enabled, file missing → setCached(uri, false) and changed
								// becomes true.
								if (cacheItem.cached) {
									boolean cacheFileExists =
											cacheEnabled &&
													activity.isCachedFileReady(cacheItem.cacheKey);
									if (!cacheFileExists) {
										activity.audioCacheService.setCached(playableUri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry without the cached flag gets the flag
									// when its file exists and falls back to NONE when it doesn't.
									// Both outcomes count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists =
												cacheEnabled &&
														activity.isCachedFileReady(cacheItem.cacheKey);
										if (cacheFileExists) {
											activity.audioCacheService.setCached(playableUri, true);
										} else {
											activity.audioCacheService.setState(playableUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// The state comes from the cacheItem fetched before the setCached
								// or setState calls above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED entries are handed to
								// queueDownload, except live streams and items that aren't
								// downloadable.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else {
									// A row marked PLAYING or STREAMING that isn't the service's
									// current track of this list is set back to STOPPED, so a
									// stale playing mark on a row is cleared.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isPlayingCurrentList || !isCurrentTrackInfo) {
											activity.audioCacheService.setState(playableUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track's entry follows the player: playing gives
							// STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
							// and any other state leaves the entry untouched. This runs even for
							// tracks the cache service has no entry for.
							if (isPlayingCurrentList && isCurrentTrackInfo) {
								CacheItem.CacheState cacheState = null;
								if (activity.audioService.isPlaying()) {
									cacheState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != null) {
									activity.audioCacheService.setState(playableUri, cacheState);
									changed = true;
								}
							}
						}
					}
				} else {
					// load-time synchronization
					int listCount = activity.playlist.size();
					// Without a connected audio service there is no current track to compare. Only
					// the cached-flag and DOWNLOADED checks run here, no downloads are queued and
					// no play states are set.
					for (int i = 0; i < listCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String playableUri = item.uri;
							if (activity.audioCacheService.hasItem(playableUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(playableUri);
								// if items are downloading/downloaded but there is no cached file, reset to STOPPED/NONE
								if (cacheItem.cached) {
									boolean cacheFileExists =
											cacheEnabled &&
													activity.isCachedFileReady(cacheItem.cacheKey);
									if (!cacheFileExists) {
										activity.audioCacheService.setCached(playableUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists =
												cacheEnabled &&
														activity.isCachedFileReady(cacheItem.cacheKey);
										if (cacheFileExists) {
											activity.audioCacheService.setCached(playableUri, true);
										} else {
											activity.audioCacheService.setState(playableUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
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
		 * Runs on the main thread. The list is redrawn only when the background pass changed
		 * something and the task wasn't cancelled in the meantime.
		 */
		@Override
		protected void onPostExecute(Object param) {
			Boolean changed = (Boolean) param;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Track whose details are being fetched. It is non-null while progress dialog 3 is pending and
	 * is cleared when the fetch ends or is cancelled. It is saved as "GettingTrackInfo", and its
	 * presence after recreation sets the playlist load age to 0 in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata or stream-info task. Cancelling dialog 3 or destroying the activity
	 * cancels it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri compared by isNewBad7Html. A stream equal to it gets no StreamInfoTask, only
	 * title and description. It is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * The trackInfo text fields hold what dialog 2 displays. setTrackInfo or the file metadata
	 * listener fills them, and they survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Scroll offset of dialog 2's scroll view. New info resets it to 0, onSaveInstanceState reads
	 * it from the live view, and onPrepareDialog applies it.
	 */
	int trackInfoScrollY;

	private static boolean defaultEnabled = true;

	/**
	 * One checker shared by every instance of this activity, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the fixed word before adding the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means the title index hasn't been looked up. onCreate fills it from AppTitles, and the
	 * share actions use it for the app-title fallback text.
	 */
	int appTitleIndex = -1;

	/**
	 * True while dialog 2 should show fetched details. Both dialog listeners clear it, and
	 * onCreate uses it to set the playlist load age to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * True only on a fresh launch that didn't come from a notification. setupAdapter or
	 * onServiceConnected uses it once to play track 0 and then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Whether the list comes from the PlaylistManager, by loading or expanding, rather than
	 * straight from resources. It decides the refresh action, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * This screen's list. After onServiceConnected adopts the service's list, it can be the very
	 * object the service plays, so changes to it reach the player.
	 */
	private Playlist playlist;

	private CacheConnection cacheConnection;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and dropped in onStop so no sync keeps running against a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Request code for the system write-settings screen. It must differ from 1, 2 and 3, which
	 * serve as the storage permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. The receivers compare
	 * it with the no_track text, and it is restored in onCreate.
	 */
	private String statusText;

	/**
	 * Ringtone type code 1, 2 or 3 and list position kept while a permission or settings screen is
	 * open. -1 means nothing is pending. Each grant, refusal or cancel path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	private int toolbarSwatchColor;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The refresh menu item. It is null before the menu is created or when needRefreshAction
	 * removed it, and showRefreshIndicator then defers through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Keeps the refresh item in the options menu. It is true for expandable playlists and is
	 * restored from the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh indicator was asked for before refreshItem existed. onCreateOptionsMenu
	 * shows the indicator once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * serviceBound is set on connection and serviceBinding when bindService is called. onStart
	 * binds only when both are false, and onStop unbinds when either is set, so a bind that hasn't
	 * connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean retainingInstance;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareMenu = true;
	private boolean cacheBound;
	/**
	 * The visibility the blink runnable applies next. It flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread after the
	 * current call returns.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Null until onServiceConnected runs and again after onDestroy. Nearly every use checks for
	 * null, because the controls can be touched before the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of setupAdapter and
	 * onServiceConnected runs first with a list and a service uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item. Details in brackets follow the title, with the URL
	 * appended for web items. Example: title "Song", album "A", year "2001", no artist gives "Song
	 * (A, 2001)". With artist "B" and year "1999" and no album it gives "Song (B, 1999)". Without
	 * a title the uri alone is used. The result always goes through the listening_to format, even
	 * when the item text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean hasAlbum = (trackAlbum != null) && trackAlbum.length() > 0;
				boolean hasArtist = (trackArtist != null) && trackArtist.length() > 0;
				boolean hasYear = (trackYear != null) && trackYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += trackAlbum;
						if (hasArtist) {
							title += ", " + trackArtist;
						}
						if (hasYear) {
							title += ", " + trackYear;
						}
					} else {
						if (hasArtist) {
							title += trackArtist;
							if (hasYear) {
								title += ", " + trackYear;
							}
						} else if (hasYear) {
							title += trackYear;
						}
					}
					title += ")";
				}

				if (item.hasWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				listeningText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * A negative position, such as the -1 of RecyclerView.NO_POSITION from a row being removed, is
	 * ignored. Otherwise the row is played.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the list position as its item id and the action as its group id: 6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
	 * The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1607015170_90ad9fc095_activity_title);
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
		String[] paths = getResources().getStringArray(R.array.activity_000_classes);
		return paths;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the one static checker with the "material" style argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen, the result code isn't used, and canWriteSettings
	 * reads the current grant. When granted and a request is pending, the flow resumes at the
	 * storage permission step. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					setRingtoneOrAskPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and mode controls by view id. Play, pause and stop are sent to the
	 * service as intents, so they take effect when the service handles them.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play first hands this screen's list to the service and resets its retry count, then
			// starts the play action at the list's current index, or 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", playlistPosition);
					intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the list position set by onCreateItemContextMenu, and the group id picks
	 * the action. A -1 id or an unknown group goes to the superclass. Every known group returns
	 * true, even when a gate flag made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int listPosition = item.getItemId();
		if (listPosition != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Only records the item. showDialog(3) then runs onPrepareDialog(3), which starts
				// the fetch.
				case 6: // track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(listPosition);
						if (trackItem != null) {
							trackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// The code 1 here is this activity's own type code, not a RingtoneManager value.
				// When system settings can't be written yet, the user is first asked to open the
				// settings screen, and onActivityResult continues from there.
				case 1: // set ringtone
					if (allowRingtone) {
						if (canWriteSettings()) {
							setRingtoneOrAskPermission(1, listPosition);
						} else {
							requestWriteSettingsOrAsk(1, listPosition);
						}
					}
					break;
				case 2: // set as notification
					if (allowNotification) {
						if (canWriteSettings()) {
							setRingtoneOrAskPermission(2, listPosition);
						} else {
							requestWriteSettingsOrAsk(2, listPosition);
						}
					}
					break;
				case 3: // set as alarm
					if (allowAlarm) {
						if (canWriteSettings()) {
							setRingtoneOrAskPermission(3, listPosition);
						} else {
							requestWriteSettingsOrAsk(3, listPosition);
						}
					}
					break;
				// Uses buildListeningText for the item, with the app title as fallback. A missing
				// playlist or item shows a toast and starts no share.
				case 4: // share the status text
					if (allowShare) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem songItem = playlist.getItem(listPosition);
							if (songItem != null) {

								String listeningText = buildListeningText(songItem);

								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
				// Downloads a track for offline use and plays it when done. The PLAY intent
				// carries the index, playlist id, manager prefix, title and a PendingIntent that
				// reloads the playlist from its JSON file, so the service has what it needs to
				// play without this screen. Live streams and non-downloadable items are skipped.
				case 11: // download a file for offline use
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.trackType.isLiveStream()) {
								int id = RequestCodes.next();
								PendingIntent pintent = null;

								// create an intent to start playback after download
								Playlist p = playlist;
								String itemTitle = audioItem.title;
								Intent playIntent = new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", listPosition);
								playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
								if (p != null) {
									playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", p.id);
								}

								playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_MANAGER_PREFIX",
										Audioplayer_1607015170_90ad9fc095_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TITLE", itemTitle);
								}
								Intent loadIntent = Audioplayer_1607015170_90ad9fc095_PlaylistManager.createLoadIntent(this, "Audioplayer_1607015170_90ad9fc095_playlist.json");
								// Each PendingIntent takes a fresh request code from
								// RequestCodes.next(), which keeps the load and play intents from
								// matching earlier ones.
								PendingIntent loadPintent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_LOAD_INTENT", loadPintent);

								pintent = PendingIntent.getService(this, id, playIntent, 0);
								if (pintent != null) {
									// With the cache service bound, the download starts directly.
									// Otherwise a DOWNLOAD intent with AUTOPLAY set starts the
									// cache service and carries the play PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pintent);
									} else {
										Intent dit = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										dit.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
										dit.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", true);
										dit.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pintent);
										startService(dit);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Same checks as group 11, but the download is only queued or started with
				// AUTOPLAY false, so nothing plays afterwards.
				case 12: // download a track without playing it
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.trackType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
									Intent dit = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									dit.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
									dit.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
									startService(dit);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service. There is no intent fallback, so
				// without it the selection does nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the selected row, the same as tapping it.
				case 14:
				case 15:
					playTrack(listPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pauses only when the row is the current track of the list the service plays.
				// Autoplay is turned off so the service doesn't resume on its own.
				case 16: // pause
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listPosition);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listPosition);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track the player seeks to 0 as well. For any other row only the
				// stored download progress resets, and that needs the cache service. The row list
				// is redrawn only when something was reset.
				case 18: // reset download
					if (audioService != null && playlist != null) {
						boolean mustUpdateRow = false;
						boolean isCurrent = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listPosition);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.getTrackUri(listPosition), 0);
							}
							mustUpdateRow = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.getTrackUri(listPosition), 0);
								mustUpdateRow = true;
							}
						}
						if (mustUpdateRow) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes directly through the bound cache service, or otherwise by starting it
				// with a DELETE intent for the item's uri.
				case 19: // delete a file from offline storage
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent dit = new Intent("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								dit.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", audioItem.uri);
								startService(dit);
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
	 * Sets up the controls and the list, restores saved state, decides on auto-play and obtains
	 * the playlist. The audio service isn't bound here, since binding starts in onStart, so any
	 * auto-play waits until onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = null;
		boolean fromNotification = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1607015170_90ad9fc095_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of replacing it with
			// another id.
			stub.setInflatedId(ViewStub.NO_ID);
			View result = stub.inflate();
			if (result == null) {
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recycler is used without a null check here and in the receivers, so the layout must
		// contain R.id.recycler.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appTitleIndex == -1) {
			appTitleIndex = AppTitles.getTitleIndex(this);
		}

		// Set when a track info fetch was in progress at save time. Its only effect is a load age
		// of 0 below.
		boolean mustExpandPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				mustExpandPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back before the service connects and repaints.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// auto-play on start when not restoring state nor have been launched by a notification
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent. Its pending
		// broadcast will deliver the list.
		if (!Audioplayer_1607015170_90ad9fc095_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607015170_90ad9fc095_track_types, R.array.Audioplayer_1607015170_90ad9fc095_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86,400,000 ms is 24 hours, passed as the MAX_AGE_MILLISECS extra of the LOAD
				// request. While track info is shown or was being fetched, 0 is passed instead.
				long minimumAgeInMilliSeconds = 86400000L;
				if (showingTrackInfo || mustExpandPlaylist) {
					minimumAgeInMilliSeconds = 0;
				}

				requestPlaylistLoad(minimumAgeInMilliSeconds);
			} else {
				// Non-expandable lists are built right away from the four resource arrays with the
				// saved modes. No manager round trip is needed, so the adapter is set up at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.creationAlgorithm = "Audioplayer_1607015170_90ad9fc095/playlist_12";

				expander = expander.fromResources(this, R.array.Audioplayer_1607015170_90ad9fc095_track_files,
						R.array.Audioplayer_1607015170_90ad9fc095_track_titles,
						R.array.Audioplayer_1607015170_90ad9fc095_track_descriptions,
						R.array.Audioplayer_1607015170_90ad9fc095_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.managedClassName = getClass().getName();

				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// On recreation the flags came from the bundle. Only a fresh start works them out
			// again here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1607015170_90ad9fc095_track_types,
						R.array.Audioplayer_1607015170_90ad9fc095_track_files);
			}
			// If the menu isn't built yet, showRefreshIndicator only records the request, and
			// onCreateOptionsMenu shows it.
			if (Audioplayer_1607015170_90ad9fc095_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch is known yet, so colors come from the toolbar theme.
		// onToolbarSwatchReady calls this again with real colors.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while details load. Dialog 2 holds the
	 * inflated audio_track_info view and is created once, then filled by onPrepareDialog each time
	 * it is shown. Both listeners passed to dialog 2's builder clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes dialog 3, so the next
						// showDialog(3) builds a fresh dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Audioplayer_1607015170_90ad9fc095.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.c.a builder =
						new android.support.v7.app.c.a(Audioplayer_1607015170_90ad9fc095.this);
				builder.a();
				builder.a(trackInfoView);
				builder.a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.b();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share always shows as an action when enabled. The refresh item is kept only for expandable
	 * lists, and a refresh indicator that was asked for before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * The service was already unbound in onStop. Dropping the reference here keeps later callbacks
	 * from reaching it.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist to count as handled. Shuffle items apply the mode without a
	 * message. Anything not handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			// Share text prefers the service's now-playing text when it is prepared, skipping the
			// no_track placeholder and adding the item's URL for web items. Otherwise the list's
			// current item is used, and the app title is the last fallback. Example: no service
			// and no current index gives listening_to with the app title.
			case R.id.share:
				Intent intent = null;

				String listeningText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.hasWebUrl()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += item1.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);

				startActivity(intent);
				handled = true;
				break;
			// Always shows the no_current_track toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The scroll position is saved first, so restoreScroll in setupAdapter returns to the
			// same row when the expanded list arrives.
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row and the playback state while the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each optional section (heading, line,
	 * text) is shown only when its text isn't empty. Dialog 3 starts the fetch for trackInfoItem,
	 * picking the task by track type.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// When showingTrackInfo is false, the view keeps whatever it showed before.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}


					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.VISIBLE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.GONE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (album_heading != null) {
							album_heading.setVisibility(View.VISIBLE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (album_heading != null) {
							album_heading.setVisibility(View.GONE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (year_heading != null) {
							year_heading.setVisibility(View.VISIBLE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (year_heading != null) {
							year_heading.setVisibility(View.GONE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.VISIBLE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.GONE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (description_heading != null) {
							description_heading.setVisibility(View.VISIBLE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out.
							// Before layout, scrollTo would have nothing to scroll.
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
					} else {
						if (description_heading != null) {
							description_heading.setVisibility(View.GONE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					final AudioItem infoItem = trackInfoItem;
					String uri = infoItem.uri;
					// Stream statistics are fetched only when the uri differs from lastBad7Html.
					// Otherwise the dialog shows at once with empty stats, that is, title and
					// description only.
					if (infoItem.trackType.isLiveStream()) {
						if (isNewBad7Html(uri)) {
							trackInfoItem = infoItem;
							StreamInfoTaskListener sitl = new StreamInfoTaskListener() {
								@Override
								public void onTaskCompleted(final AudioItem item, final StreamStats stats, final String resultUri) {
									// The listener ignores the item and uri it receives and
									// reports the captured infoItem instead.
									onStreamInfoReady(infoItem, stats);
								}
							};
							StreamInfoTask sit = new StreamInfoTask(sitl);
							trackInfoTask = sit;
							sit.execute(new String[]{uri});
						} else {
							onStreamInfoReady(infoItem, StreamStats.empty());
						}
					} else {
						trackInfoItem = infoItem;
						// When the fetch ends, the listener clears the task and dialog 3. With
						// metadata it fills the fields and shows dialog 2, and without metadata it
						// shows an error toast.
						FileMetadataTaskListener fmtl = new FileMetadataTaskListener() {
							@Override
							public void onTaskCompleted(final AudioItem item, final FileMetadata metadata) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								if (metadata != null && metadata.hasMetadata()) {
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									String lineSep = System.getProperty("line.separator");
									trackInfoTitle = infoItem.title;
									String extraText = metadata.getTitle();
									if (extraText != null && extraText.length() > 0) {
										// Example: item title "Song" and metadata title "Live"
										// give "Song", two line separators, then "Live".
										trackInfoTitle += lineSep + lineSep + extraText;
									}
									trackInfoArtist = metadata.getArtist();
									trackInfoAlbum = metadata.getAlbum();
									trackInfoYear = metadata.getYear();
									// Empty, so the stream statistics section stays hidden for
									// files.
									trackInfoShoutcast = "";
									trackInfoDescription = infoItem.description;
									showDialog(2);
								} else {
									String toastText = String.format("%s (%s)", getString(R.string.toast_track_info_error),
											getString(R.string.invalid_file_category_reason_audio));
									Toast.makeText(Audioplayer_1607015170_90ad9fc095.this, toastText, Toast.LENGTH_LONG).show();
								}
							}
						};
						// Assets can't be read by path, so an AssetFileDescriptor is opened and
						// passed to the task instead.
						if (infoItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(fmtl);
							this.trackInfoTask = assetTask;

							try {
								String assetFileName = uri;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								// Without a folder, the uri is used as given. Without a
								// playlist, no folder is applied.
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetFileName = assetFolder + "/" + assetFileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();

								this.trackInfoTask = null;
								trackInfoItem = null;

								// Posted so that removeDialog(3) runs after the showDialog(3) call
								// that led here has returned, not while dialog 3 is being
								// prepared.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String toastText = String.format("%s (%s)",
													getString(R.string.toast_track_info_error),
													getString(R.string.file_unsupported));
											Toast.makeText(Audioplayer_1607015170_90ad9fc095.this,
													toastText, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(fmtl);
							this.trackInfoTask = fileTask;
							fileTask.execute(new String[]{uri});
						}
					}
				} else {
					// Dialog 3 can be shown with no item, for example when it is restored without
					// one. The same posted removal and toast then end it.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								String toastText = String.format("%s (%s)", getString(R.string.toast_track_info_error),
										getString(R.string.invalid_file_name_reason));
								Toast.makeText(Audioplayer_1607015170_90ad9fc095.this, toastText, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Sets the check marks in the shuffle and repeat submenus from the current modes each time the
	 * menu opens. Any mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleToggle = item.getSubMenu();
			if (shuffleToggle != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resid = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleToggle.findItem(resid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatToggle = item.getSubMenu();
			if (repeatToggle != null) {
				// updates the repeat checkmarks
				Playlist.RepeatMode mode = getRepeatMode();
				int resid;
				switch (mode) {
					case ALL_TRACKS:
						resid = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resid = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						resid = R.id.repeat_mode_off;
						break;
				}
				item = repeatToggle.findItem(resid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone type codes from setRingtoneOrAskPermission, and a
	 * grant continues with the stored list position. The pending request is cleared after every
	 * result, granted or not, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Only expandable lists are refreshed on return. EXPANDED status expands again, SAVED status
	 * reloads the file under the 24-hour age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audioplayer_1607015170_90ad9fc095_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long minimumAgeInMiliSeconds = 86400000L;
				requestPlaylistLoad(minimumAgeInMiliSeconds);
			}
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

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is saved only while a fetch is running. The dialog scroll offset is read from
	 * the live view so recreation returns to the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View tv = trackInfoView.findViewById(R.id.scrollview);
			if (tv != null) {
				trackInfoScrollY = tv.getScrollY();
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

	/**
	 * Binds the audio service and registers the three receivers, each guarded so a repeated
	 * onStart doesn't bind or register twice. If no service is connected yet, refreshPlaybackUi
	 * shows the idle state, and onServiceConnected repaints.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the service if it isn't running. The intent carries the
			// START action and player type 0.
			Intent intent = new Intent("com.ixlerel.dev291430.app640530.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache sync, unbinds, and unregisters the receivers registered in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1607015170_90ad9fc095_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping the cached views makes the setters look them up again. Because progressRunnable
		// stops when seekBar is null, the one-second loop also ends here.
		trackTitle = null;
		seekBar = null;

		hideRefreshIndicator();
	}

	/**
	 * -1 means no swatch: the controls background keeps its color, but the control tints are still
	 * updated from controlsColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(controlsColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void updateIndicators() {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();

		updateShuffleIcon(shuffleMode);
		updateRepeatIcon(repeatMode);
	}

	/**
	 * OFF uses the plain icon in the secondary color, ALL_TRACKS the plain icon in the accent
	 * color, and ONE_TRACK the repeat-one icon in the accent color. In ALL_TRACKS the later SRC_IN
	 * accent filter replaces the one set from colorPrimary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView candidate;
		if ((candidate = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
			int iconId;
			int color;
			switch (mode) {
				case OFF:
					iconId = R.drawable.ic_repeat_black_24dp;
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					candidate.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iconId = R.drawable.ic_repeat_black_24dp;
					color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					candidate.setColorFilter(color);
					candidate.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iconId = R.drawable.ic_repeat_one_black_24dp;
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					candidate.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iconId = R.drawable.ic_repeat_black_24dp;
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					candidate.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and changes only its tint to the accent color. SEQUENTIAL
	 * sets the shuffle icon in the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton candidate;
		if ((candidate = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
			int iconId;
			int color;
			switch (mode) {
				case SEQUENTIAL:
					iconId = R.drawable.ic_shuffle_black_24dp;
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					color = secondaryColor;
					candidate.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = accentColor;
					candidate.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iconId = R.drawable.ic_shuffle_black_24dp;
					candidate.setImageDrawable(getResources().getDrawable(iconId));
					candidate.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to this screen's list, which is reshuffled on SHUFFLE, and to the service's
	 * list. The service's list is shuffled only when there is no screen list or hasSameOrder
	 * reports a different order. The mode is stored with commit, and the toast appears only when a
	 * message is given, so menu choices stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerList = null;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !playerList.hasSameOrder(playlist) : true) {
					playerList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and this list, repaints the icon and stores the mode name
	 * under REPEAT_MODE with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * type is a RingtoneManager constant. The checks run in order: storage mounted, playlist
	 * present, valid index, not a live stream, and telephony for the ringtone type. Only then does
	 * SetRingtoneService get the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int listPosition, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(listPosition)) {
					item = playlist.getItem(listPosition);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String errorMsg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev291430.app640530.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMsg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller shown passes one of the three RingtoneManager constants. Any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * type is this activity's code, 1 ringtone, 2 notification or 3 alarm, and is also used as the
	 * permission request code so onRequestPermissionsResult can map it back. With storage
	 * permission already granted, the code is mapped to a RingtoneManager type and the pending
	 * request is cleared at once.
	 */
	private void setRingtoneOrAskPermission(int type, int listPosition) {
		pendingRequestCode = type;
		pendingItemId = listPosition;

		int writePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String permissionMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(permissionMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1607015170_90ad9fc095.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// default sits before BUTTON_NEGATIVE, so any button other
									// than positive, such as a neutral one, also drops the pending
									// request.
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtoneFromItem(listPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(listPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Only the read-write MEDIA_MOUNTED state counts. A read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A single Toast is reused, so quick repeated mode changes replace the text instead of
	 * queueing several toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener goes to two builder calls and the cancel listener to a third.
	 * Callers' listeners tell the buttons apart by the which value.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClick,
	                               DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(onClick)
				.b(onClick)
				.a(onCancel)
				.b()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the player is playing and it
	 * plays this screen's list.
	 */
	private void updatePlayButtons(boolean playerIsPlaying) {
		boolean isPlaying = playerIsPlaying && isPlayingCurrentPlaylist();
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
	 * Returns false without a bound cache service or with an empty key. Otherwise it checks the
	 * file at the service's cache path. It is called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFileReady(String cacheKey) {
		boolean cacheFileExists = false;
		if (audioCacheService != null) {
			if (cacheKey != null && cacheKey.length() > 0) {
				String cachePath = audioCacheService.getCachePath(cacheKey);
				File cacheFile = new File(cachePath);
				cacheFileExists = cacheFile.exists();
			}
		}
		return cacheFileExists;
	}

	/**
	 * Example: with lastBad7Html null, uri "a" gives true. When lastBad7Html is "a", the same uri
	 * gives false. A null uri always gives false.
	 */
	private boolean isNewBad7Html(String uri) {
		boolean newB7Html = uri != null && !uri.equals(lastBad7Html);
		return newB7Html;
	}

	/**
	 * Clears the task and item at once, then posts the dialog switch so it runs after the current
	 * call. This is needed when onPrepareDialog(3) calls it directly for empty stats.
	 */
	private void onStreamInfoReady(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Null stats, or the very object returned by StreamStats.empty(), give only title and
	 * description. Real stats build five lines: online or offline from status (non-zero means
	 * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * cleared so those sections hide.
	 */
	private void setTrackInfo(AudioItem item, StreamStats stats) {
		if (stats != null && stats != StreamStats.empty()) {
			String lineSep = System.getProperty("line.separator");

			String extraText = stats.getExtraText();
			if (extraText.length() > 0) {
				trackInfoTitle = item.title +
						lineSep + lineSep + extraText;
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast =
					getString(stats.status != 0 ?
							R.string.metadata_status_online
							: R.string.metadata_status_offline);
			trackInfoShoutcast += lineSep +
					getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
			trackInfoShoutcast += lineSep +
					getString(R.string.metadata_peak_listeners, stats.peakListeners);
			trackInfoShoutcast += lineSep +
					getString(R.string.metadata_max_listeners, stats.maxListeners);
			trackInfoShoutcast += lineSep +
					getString(R.string.metadata_bitrate, stats.bitrate);

			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";

			trackInfoDescription = item.description;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * The list isn't put in the intent. It is handed over through the manager's static
	 * setCurrentPlaylist before the SAVE service starts.
	 */
	private void savePlaylistToFile() {
		Intent manager = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.action.SAVE", null, this, Audioplayer_1607015170_90ad9fc095_PlaylistManager.class);
		manager.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015170_90ad9fc095_playlist.json");
		Audioplayer_1607015170_90ad9fc095_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manager);
	}

	/**
	 * Registers a list built by an expander with only the algorithm name, modes and class name as
	 * the manager's current playlist. The intent then carries the four resource array ids, the
	 * file name and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent plm = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1607015170_90ad9fc095_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.creationAlgorithm = "Audioplayer_1607015170_90ad9fc095/playlist_12";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.managedClassName = getClass().getName();
		Audioplayer_1607015170_90ad9fc095_PlaylistManager.setCurrentPlaylist(expander.build());
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607015170_90ad9fc095_track_files);
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607015170_90ad9fc095_track_titles);
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607015170_90ad9fc095_track_descriptions);
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607015170_90ad9fc095_track_types);
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015170_90ad9fc095_playlist.json");
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plm);

		showRefreshIndicator();
	}

	/**
	 * Creates the adapter once and later only swaps its list, then restores the saved scroll row.
	 * Auto-play needs both a list and a connected service, so without them the auto-play values
	 * stay set for onServiceConnected.
	 */
	private void setupAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener listener = this;
			PlaylistAdapter.ContextMenuListener ctxMenuListener = this;
			PlaylistAdapter adapter =
					new PlaylistAdapter(Audioplayer_1607015170_90ad9fc095.this,
							listener, ctxMenuListener, playlist,
							R.layout.audio_list_row_audioplayer_1607015170_90ad9fc095);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			boolean isPlayingCurrentList;
			// An explicit track from the launch intent wins over autoPlayOnStart and is used up
			// even when playback doesn't start.
			if (autoPlayTrack >= 0) {
				isPlayingCurrentList = playlist.isSameList(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list.
				// Example: paused on this list → no start, which leaves the user's pause in place.
				boolean startPlayback = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentList);
				if (startPlayback) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayOnStart) {
					isPlayingCurrentList = playlist.isSameList(audioService.getPlaylist());
					boolean startPlayback = audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingCurrentList);
					if (startPlayback) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes, so they persist across
	 * launches. The scroll row uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences settings =
				getSharedPreferences("com.ixlerel.dev291430.app640530.AudioActivity", MODE_PRIVATE);
		return settings;
	}

	/**
	 * getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the list and service
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		// use saved mode if exists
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		// use saved mode if exists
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
	 * valueOf throws if the stored string isn't the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Same rule as the shuffle mode: OFF is the default, and a stored name that isn't a RepeatMode
	 * constant throws.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode = null;
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Scrolls to the row stored by saveScroll, or to row 0 when none is stored.
	 */
	private void restoreScroll() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION, such as an empty list, becoming 0.
	 * With a list present it also stores the playback state name and current index. Nothing is
	 * written before the layout manager exists.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False whenever the service isn't connected or there is no list. Most UI updates depend on
	 * it, so a service playing another list leaves this screen idle.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = audioService != null &&
				(playlist != null)
				&& playlist.isSameList(audioService.getPlaylist());
		return isCurrent;
	}

	/**
	 * From API 23, writing system settings needs the special grant that Settings.System.canWrite
	 * reports. Earlier versions grant it at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request and asks for confirmation. The positive button opens the
	 * write-settings screen for this package, and onActivityResult resumes the request when the
	 * grant is present.
	 */
	private void requestWriteSettingsOrAsk(int type, int listPosition) {

		pendingRequestCode = type;
		pendingItemId = listPosition;

		String permissionMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionMessage,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev291430.app640530"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * A null manager is treated as having telephony. Only PHONE_TYPE_NONE, as on a device without
	 * a phone radio, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With -1, the accent comes from the toolbar theme's primary color when the theme resolves,
	 * and otherwise keeps its earlier value. The secondary color starts as the accent and is then
	 * taken from the theme. Transport buttons and time labels use the accent, the shuffle and
	 * repeat indicators the secondary color.
	 */
	private void applyThemeColors(int swatchPrimaryColor) {
		if (swatchPrimaryColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				accentColor = swatchPrimaryColor;
			}
		} else {
			accentColor = swatchPrimaryColor;
		}

		secondaryColor = accentColor;

		int preferredThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (preferredThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, preferredThemeId), accentColor);
		}

		int candidateId;
		ImageView candidateImageView;

		candidateId = R.id.play;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		candidateId = R.id.pause;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView candidateTv;
		candidateId = R.id.track_title;
		if ((candidateTv = (TextView) findViewById(candidateId)) != null) {
			candidateTv.setTextColor(accentColor);
		}
		candidateId = R.id.time_current;
		if ((candidateTv = (TextView) findViewById(candidateId)) != null) {
			candidateTv.setTextColor(accentColor);
		}

		candidateId = R.id.prev;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		candidateId = R.id.next;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		candidateId = R.id.indicator_shuffle;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		candidateId = R.id.indicator_repeat;
		if ((candidateImageView = (ImageView) findViewById(candidateId)) != null) {
			candidateImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		candidateId = R.id.time_total;
		if ((candidateTv = (TextView) findViewById(candidateId)) != null) {
			candidateTv.setTextColor(accentColor);
		}
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}

	/**
	 * Without a menu item, only the request is recorded. onCreateOptionsMenu acts on it, and it is
	 * kept in the saved state.
	 */
	private void showRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu built later won't show a spinner that was already
	 * hidden.
	 */
	private void hideRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.g.a(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is updated even when the view isn't found, so the saved and compared title
	 * follows the last request.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * The parameter hides the field: equality is checked against the field, while index changes go
	 * to the parameter, and the callers shown pass the field. A service playing a different list
	 * is left alone. For the same list, the index follows the track the service really plays.
	 * Example: the service's list points at index 3 but plays another item found at 5 here → index
	 * 5.
	 */
	private void mergePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			boolean copyCurrent = false;
			Playlist playerList = audioService.getPlaylist();
			if (playerList != null) {
				Playlist.validate();
				if (!playerList.isEqualTo(this.playlist)) {
					if (playerList.isSameList(playlist)) {
						copyCurrent = false;
						int currentIndex = playerList.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem item = playerList.getItem(currentIndex);
							AudioItem playingItem = audioService.getCurrentItem();
							if (!AudioItem.isSame(item, playingItem)) {
								copyCurrent = true;
							}
						} else {
							copyCurrent = true;
						}
						// The track is looked up by item first and then by uri. If it isn't found,
						// the index stays -1 and isValidIndex skips the change.
						if (copyCurrent) {
							currentIndex = -1;
							AudioItem playingItem = audioService.getCurrentItem();
							if (playingItem != null) {
								currentIndex = playlist.indexOf(playingItem);
								if (currentIndex == -1) {
									String uri = playingItem.uri;
									currentIndex = playlist.indexOfUri(uri);
								}
							}
						}
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				// Copies the player's state so rows and saveScroll reflect what is really
				// happening.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Always looks the seek bar up again. For this screen's list it sets the maximum and position
	 * from the service and starts the one-second loop while playing. Otherwise everything resets
	 * to 0:00 with the no_track title. A new seek listener is attached on every call.
	 */
	private void refreshPlaybackUi() {
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// show the player status
					if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// repaint time indicators
					int progress = audioService.getCurrentPosition();
					String timeString;
					// A position of -1 shows 0:00 instead of a negative time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int length = audioService.getDuration();
					timeString = length != -1
							? TimeFormatter.format(length) : "0:00";
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this screen's list. On other lists the
						// label moves but the player doesn't.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTime(timeString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long minimumAgeInMilliSeconds) {
		Intent plm = new Intent("com.ixlerel.dev291430.app640530.Audioplayer_1607015170_90ad9fc095.PlaylistManager.action.LOAD", null, this, Audioplayer_1607015170_90ad9fc095_PlaylistManager.class);
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.FILENAME", "Audioplayer_1607015170_90ad9fc095_playlist.json");
		plm.putExtra("com.ixlerel.dev291430.app640530.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeInMilliSeconds);
		startService(plm);
	}

	/**
	 * The list's cursor moves even without a service. Playback needs an adapter item at that index
	 * and a service, and the service is sent the play action with the index. Without a bind, the
	 * same intent is used to bind, and onServiceConnected repaints.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitle = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlink() {
		// Does nothing until timeCurrent has been looked up. Stopping makes the label visible so a
		// blink can't leave it hidden.
		if (blinkController != null && timeCurrent != null) {
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect it repaints, resumes the blink for a paused track, and shares one list object
	 * with the service when both hold the same list, or gives the service this list when it has
	 * none. It then runs any pending auto-play once and updates the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist playerList = audioService.getPlaylist();
				if (playerList != null && playerList.size() != 0) {
					if (playlist.isSameList(playerList)) {
						playlist = playerList;

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// now launch autoplay, if enabled
				if (autoPlayTrack >= 0) {
					// Example: the service paused on another list → the requested track plays.
					// Paused on this list → nothing starts, but the request is still cleared.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			audioCacheService.setSharedIndexFile("audio_cache.dat");
			audioCacheService.setIndexFile("Audioplayer_1607015170_90ad9fc095_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// toggles the current time label to make it blink
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the label between visible and invisible, and nothing happens until
			// timeCurrent has been looked up.
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter.format(pos);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

}
