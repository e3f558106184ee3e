/*
 * Tests AudioService under Robolectric by building it, taking the instance its binder hands back,
 * sending it intents through onStartCommand and then draining the main looper so posted work and
 * broadcasts arrive. A local receiver logs every broadcast in order. events() turns that log into
 * short names and clears it, so each assertion sees only what happened since the previous call.
 * Every track gets a fixed duration in ShadowMediaPlayer, so advancing the clock by TRACK_MS lets
 * a track finish and drives the service's end-of-track logic. Playlists come from the screen's
 * resource arrays or are built by hand around URLs that AudioHost serves.
 */
package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix shared by action, extra and broadcast names. For example, P + "audio.action.PLAY" is
	 * the play action.
	 */
	private static final String P = "com.ixlerel.dev291430.app640530.";
	/**
	 * Fully qualified class name that the playlist stores as its owner; the notification's reopen
	 * intent is expected to target this class.
	 */
	private static final String OWNER = P + "Audioplayer_1607014724_c2e4fbe588";
	/**
	 * Every registered track reports this duration in ms. Positions such as 400 therefore fall
	 * inside it, and idling for this long ends a track.
	 */
	private static final int TRACK_MS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp and emptied by events().
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioHost host;
	private AudioService service;

	@Before
	public void setUp() throws IOException {
		// Remote tracks are addressed only through host.url, so these tests do not depend on which
		// port the host ends up on.
		host = AudioHost.start(0);
		// Asset tracks are told apart by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Matches only the five broadcast actions the service sends, each built as P +
		// "broadcast." + name.
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + b);
		}
		// A filter matches an intent only if it lists every category the intent carries, so
		// broadcasts with the default category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// create() runs onCreate; setUp then replaces this instance with the one reached through
		// the binder.
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screens bind with the START action and take the service from the binder.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		service = (AudioService) ((ServiceBinder) service.onBind(start)).serviceRef.get();
	}

	@After
	public void tearDown() {
		// The service is destroyed before the host stops, so it no longer holds a stream on the
		// host when the host closes.
		service.onDestroy();
		host.stop();
	}

	/** The screen's playlist from its resource arrays, every track known to the player. */
	private Playlist playlist() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// Key and owner must be set before fromResources so the built playlist carries them.
		expander.key = "Audioplayer_1607014724_c2e4fbe588/playlist_6";
		expander.owner = OWNER;
		Playlist playlist = expander.fromResources(app, R.array.Audioplayer_1607014724_c2e4fbe588_track_files,
				R.array.Audioplayer_1607014724_c2e4fbe588_track_titles, R.array.Audioplayer_1607014724_c2e4fbe588_track_descriptions,
				R.array.Audioplayer_1607014724_c2e4fbe588_track_types).build();
		// Each track needs media info under the same DataSource key the service will use, or the
		// shadow player cannot prepare it.
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			DataSource source;
			if (item.isAsset()) {
				// Asset tracks live under the playlist's folder, so the path is folder + "/" +
				// url.
				AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.url);
				// With the transform in setUp, this key becomes "asset@" plus the start offset,
				// which is the key the service's own openFd produces for the same asset.
				source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The key has already been built from the descriptor, so closing it here does not
				// affect the registration.
				fd.close();
			} else {
				source = DataSource.toDataSource(item.url);
			}
			// Duration TRACK_MS, with 0 as the second MediaInfo argument.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}
		return playlist;
	}

	/**
	 * A negative trackIndex sends the action with no TRACK_INDEX extra, as PAUSE, STOP, NEXT and
	 * PREVIOUS do here.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Work the command posts to the main looper only runs once the looper is idled, so
		// assertions must come after this.
		idle();
	}

	private void idle() {
		// Runs the tasks due now without moving the clock, so a playing track does not reach its
		// end here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the playing track run to its end. */
	private void finishTrack() {
		// Moves the clock forward by a full track length, so the completion the shadow player
		// schedules fires along with whatever the service does next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
	}

	/** The broadcasts since the last call, as short names (STATE_CHANGED as its state). */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent b : broadcasts) {
			// Strips the broadcast prefix. For example, POSITION_CHANGED with SEEK_POSITION 400
			// becomes "POSITION_CHANGED 400", and a missing position becomes -1.
			String name = b.getAction().substring((P + "broadcast.").length());
			if (name.equals("STATE_CHANGED")) {
				name = b.getStringExtra(P + "extra.STATE");
			} else if (name.equals("POSITION_CHANGED")) {
				name += " " + b.getIntExtra(P + "extra.SEEK_POSITION", -1);
			} else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
				name = b.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			} else if (name.equals("ERROR")) {
				name += " " + b.getStringExtra(P + "extra.ERROR_MESSAGE");
			}
			events.add(name);
		}
		// Clearing the log makes the next call report only newer broadcasts.
		broadcasts.clear();
		return events;
	}

	@Test
	public void playsAnAssetTrackPausesSeeksAndStops() throws IOException {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		send("PLAY", 1);
		// Order of a track start: TRACK_CHANGED, then the now-playing text, then the Preparing and
		// Playing states.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Tone 660", "Preparing", "Playing"), events());
		assertTrue(service.isPlaying());
		assertEquals(TRACK_MS, service.getDuration());
		assertEquals("Tone 660", service.getTrackTitle());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertFalse(service.isStreaming());
		assertTrue(playlist.isItemPlaying(1));

		// The notification reopens the playlist's screen as opened from the notification.
		PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
		assertTrue(shadowOf(content).isActivityIntent());
		Intent reopen = shadowOf(content).getSavedIntent();
		assertEquals(OWNER, reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		// The seek itself sends POSITION_CHANGED, which arrives before the Paused state.
		service.seekTo(400);
		send("PAUSE", -1);
		assertEquals(Arrays.asList("POSITION_CHANGED 400", "Paused"), events());
		assertEquals(400, service.getPosition());
		// Play on the paused track goes on from where it was.
		send("PLAY", 1);
		assertEquals(Arrays.asList("Playing"), events());
		assertEquals(400, service.getPosition());

		// A stop keeps the position for the next play of the same track, unless a caller says not to resume.
		send("STOP", -1);
		assertEquals(Arrays.asList("Stopped"), events());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		// STOP makes the service end itself, not just halt the player.
		assertTrue(shadowOf(service).isStoppedBySelf());
		send("PLAY", 1);
		assertEquals(400, service.getPosition());
		send("STOP", -1);
		// After this, the next PLAY of the same track starts at 0 instead of the kept 400.
		service.setResume(false);
		send("PLAY", 1);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void playsARemoteTrackAndReportsOneThatFails() {
		Playlist playlist = new Playlist();
		playlist.id = "remote";
		playlist.add(new AudioItem(host.url("/files/tone_880.wav"), "Tone 880", "", TrackType.FILE));
		playlist.add(new AudioItem(host.url("/missing.wav"), "Missing", "", TrackType.FILE));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.url("/files/tone_880.wav")), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// Preparing this URL throws, which makes the service stop and report an error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(host.url("/missing.wav")), new IOException("404"));
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// Discards the first track's broadcasts so the next assertion covers only the failing
		// track.
		events();
		send("NEXT", -1);
		// A failed prepare gives Stopped and then ERROR, with the message "Unable to play "
		// followed by the track title.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Missing", "Preparing", "Stopped", "ERROR Unable to play Missing"), events());
		assertFalse(service.hasTrack());
	}

	@Test
	public void movesByHandAndAtTrackEndByRepeatMode() throws IOException {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		send("PLAY", 0);
		// The playlist has five tracks, so PREVIOUS from 0 wraps to 4 and NEXT from 4 wraps back
		// to 0.
		send("PREVIOUS", -1);
		assertEquals(4, playlist.getCurrentIndex());
		send("NEXT", -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Repeat off: on to the next track, and a stop after the last.
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		// Starting the last track and clearing its events means only the end-of-playlist stop is
		// left to observe.
		send("PLAY", 4);
		events();
		finishTrack();
		assertEquals(Arrays.asList("Stopped"), events());
		assertEquals(4, playlist.getCurrentIndex());

		// One track: the same track again. All tracks: the last is followed by the first.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		events();
		// With ONE_TRACK, the finished track 2 restarts with the full start sequence and the index
		// stays 2.
		finishTrack();
		assertEquals(Arrays.asList("TRACK_CHANGED", "Tone 880", "Preparing", "Playing"), events());
		assertEquals(2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 4);
		// With ALL_TRACKS, finishing index 4 moves on to 0 and keeps playing.
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() throws IOException {
		Playlist playlist = playlist();
		playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		// The current index is set to 3 before shuffle(), and 3 is also the track PLAY starts.
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		service.setPlaylist(playlist);
		send("PLAY", 3);
		Set<Integer> played = new HashSet<>();
		// The loop ends when playback stops or an index comes up a second time, because add
		// returns false. Five distinct indices followed by Stopped shows each track played exactly
		// once.
		while (service.isPlaying() && played.add(playlist.getCurrentIndex())) {
			finishTrack();
		}
		assertEquals(5, played.size());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void aPlayRequestForAnotherPlaylistWaitsForItsLoad() throws Exception {
		// The service starts this intent through the PendingIntent when it needs the requested
		// playlist loaded.
		Intent load = new Intent("load", null, app, AudioService.class);
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audioplayer_1607014724_c2e4fbe588/playlist_6")
				.putExtra(P + "extra.TITLE", "Saved tone")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		// No playlist is set, so a PLAY naming a playlist id makes the service fire the load
		// intent and keep the request waiting.
		service.onStartCommand(play, 0, 1);
		idle();
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertNull(service.getPlaylist());

		// The expand hook hands over the playlist before its tracks are added: it is not played.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.key = "Audioplayer_1607014724_c2e4fbe588/playlist_6";
		Playlist loaded = playlist();
		// The hooks are static and called off the main thread; join then idle lets whatever they
		// post run before the checks.
		Thread worker = new Thread(() -> {
			AudioService.onPlaylistExpanded(skeleton.build());
			AudioService.onPlaylistLoaded(loaded);
		});
		worker.start();
		worker.join();
		idle();
		assertSame(loaded, service.getPlaylist());
		// The waiting request's TRACK_INDEX and TITLE are applied to the loaded playlist, so
		// "Saved tone" replaces the track's own title.
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Saved tone", service.getTrackTitle());

		// With no live service the hooks do nothing, even for a request that was waiting.
		play.removeExtra(P + "extra.PLAYLIST_LOAD_INTENT");
		play.putExtra(P + "extra.PLAYLIST_ID", "other");
		service.onStartCommand(play, 0, 2);
		service.onDestroy();
		Playlist other = playlist();
		other.id = "other";
		AudioService.onPlaylistLoaded(other);
		idle();
		assertSame(loaded, service.getPlaylist());
	}
}
