package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's playlist service, driven by its start intents as the screen sends them, with
 * its local broadcasts as the outcome. The shipped track arrays name a list on the audio host
 * at 127.0.0.1:8765, so expansion tests run the stand-in host on that port.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name; the
	 * preferences file is PREFIX without its last character.
	 */
	private static final String PREFIX = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.ixlerel.dev291430.app640530.PlaylistManager.extra.";
	private static final String FILE = "Audioplayer_1607014724_c2e4fbe588_playlist.json";
	/**
	 * The playlist id the service is expected to echo back in the PLAYLIST_ID extra of its
	 * broadcasts.
	 */
	private static final String KEY = "Audioplayer_1607014724_c2e4fbe588/playlist_6";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects every broadcast for the whole test; tests clear it before waiting for a second
	 * broadcast of a kind already received, because await returns the first match.
	 */
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<Audioplayer_1607014724_c2e4fbe588_PlaylistManager> controller;
	private AudioHost host;
	private int startId;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		// An intent filter rejects any intent whose categories it lacks, so the default category
		// lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The current playlist is static and survives from one test to the next, so each test
		// begins without one.
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		if (host != null) {
			host.stop();
		}
	}

	/** The port the shipped arrays name; another test run may hold it for a while. */
	private AudioHost startHostOnDefaultPort() throws Exception {
		// Retries every 100 ms and gives up on the 601st failed bind, after about 60 seconds of
		// waiting.
		for (int i = 0; ; i++) {
			try {
				return AudioHost.start(AudioHost.DEFAULT_PORT);
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** As the screen does it: the skeleton becomes current, then EXPAND with the four arrays. */
	private Intent expandRequest() {
		// EXPAND works on the current playlist, so the skeleton with only key and owner must be
		// current before the intent is sent; later tests check that it stays current when
		// expansion fails.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.key = KEY;
		skeleton.owner = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588";
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(skeleton.build());
		return request("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1607014724_c2e4fbe588_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** startService: the first one creates the service; the worker thread handles the queue. */
	private void start(Intent intent) {
		if (controller == null) {
			// create() runs only onCreate, and every intent, the first included, reaches the
			// service through the explicit onStartCommand below; reusing one controller keeps
			// later intents such as CANCEL on the same instance as a running expansion.
			controller = Robolectric.buildService(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class, intent).create();
		}
		// Each call gets a new start id, 1, 2, 3, so intents stay distinct to the service.
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/** Waits for the broadcast, delivering posted ones on the main looper. */
	private Intent await(String broadcast) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 seconds, scanning all received broadcasts each
		// round.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
					return intent;
				}
			}
			Thread.sleep(25);
		}
		fail("no " + broadcast + " in " + received);
		// Never reached, since fail throws; it only satisfies the return type.
		return null;
	}

	private PlaylistStatus status() {
		return Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getStatus(app);
	}

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception {
		// Nothing has saved FILE in this test, so loading it reports NOT_FOUND and leaves no
		// current playlist.
		start(request("LOAD"));
		Intent notLoaded = await("PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(FILE, notLoaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertNull(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandFetchesTheListSavesAndAFreshLoadReadsItBack() throws Exception {
		host = startHostOnDefaultPort();
		start(expandRequest());
		assertEquals(KEY, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// SAVE_AFTER_EXPANDING makes the service save the expanded list to FILE straight after
		// expanding, hence the second broadcast.
		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
		// Four plain tracks, then the list's two entries in place of the list.
		assertEquals(6, expanded.size());
		assertEquals("Audioplayer_1607014724_c2e4fbe588", expanded.folder);
		// The fourth shipped track is a stream and is kept as it is rather than expanded.
		assertEquals(TrackType.STREAM, expanded.getItem(3).trackType);
		AudioItem entry = expanded.getItem(5);
		assertEquals(host.url("/files/tone_1100.wav"), entry.url);
		assertEquals("Tone 1100", entry.title);
		assertEquals(TrackType.FILE, entry.trackType);

		received.clear();
		// Clearing the current playlist forces the LOAD to read FILE back instead of reusing what
		// is in memory.
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(null);
		start(request("LOAD"));
		assertEquals(KEY, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSame(expanded));
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.folder, loaded.folder);
		assertEquals(expanded.owner, loaded.owner);
		for (int i = 0; i < expanded.size(); i++) {
			assertEquals(expanded.getUrl(i), loaded.getUrl(i));
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
			assertEquals(expanded.getItem(i).trackType, loaded.getItem(i).trackType);
		}
	}

	@Test
	public void aPlayRequestWaitingForTheListPlaysTheExpandedOne() throws Exception {
		host = startHostOnDefaultPort();
		// Registers the track's URL with the media player shadow, 1000 ms long and prepared
		// without delay, so the audio service can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.url("/files/tone_1100.wav")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// The PLAY request for track 5 of KEY arrives before that list exists, so the audio
		// service has to wait and then take the expanded playlist, the same object that becomes
		// current.
		audio.get().onStartCommand(new Intent("com.ixlerel.dev291430.app640530.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.ixlerel.dev291430.app640530.extra.TRACK_INDEX", 5)
				.putExtra("com.ixlerel.dev291430.app640530.extra.PLAYLIST_ID", KEY), 0, 1);
		start(expandRequest());
		await("PLAYLIST_EXPANDED");
		assertSame(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
		assertEquals("Tone 1100", audio.get().getTrackTitle());
		audio.destroy();
	}

	@Test
	public void aCancelBeforeTheExpansionIsHandledEndsItWithOneError() throws Exception {
		// The CANCEL is handled before the EXPAND, yet the expansion still ends in
		// CANCELLED_EXPANDING.
		start(request("CANCEL"));
		start(expandRequest());
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// Waits and idles again so that any late broadcast would show up and break the count of
		// one.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndAnOlderFileIsStaleUnlessAnyAgeIsAsked() throws Exception {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.key = KEY;
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(skeleton.build());
		start(request("SAVE"));
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());

		// The 20 ms wait makes the saved file older than the 10 ms maximum age asked for next.
		Thread.sleep(20);
		received.clear();
		start(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		received.clear();
		// The same file loads when the intent comes from createLoadIntent, which does not set the
		// 10 ms limit.
		start(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(KEY, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() throws Exception {
		start(request("SAVE"));
		Intent error = await("ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(FILE, error.getStringExtra(EXTRA + "FILENAME"));
		// A failed save must not leave a file behind.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aListThatCannotBeFetchedEndsErrorExpanding() throws Exception {
		host = startHostOnDefaultPort();
		// With the list's path gone the fetch fails; the error names KEY, the skeleton stays
		// current and nothing is saved.
		host.remove("/lists/more.m3u");
		Intent expand = expandRequest();
		Playlist skeleton = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
		start(expand);
		Intent error = await("ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(KEY, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertSame(skeleton, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		host = startHostOnDefaultPort();
		StringBuilder list = new StringBuilder("#EXTM3U\n");
		for (int i = 0; i < 400; i++) {
			list.append("#EXTINF:1,Tone ").append(i).append('\n').append(host.url("/files/tone_880.wav")).append('\n');
		}
		host.put("/lists/more.m3u", "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
		// 400 entries with the host's throttleMillis set to 200 keep the expansion running long
		// enough for CANCEL to arrive mid-way.
		host.throttleMillis = 200;
		Intent expand = expandRequest();
		Playlist skeleton = Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist();
		start(expand);
		// Polls up to 200 times 10 ms for EXPANDING, then waits another 500 ms so the fetch is
		// under way.
		for (int i = 0; i < 200 && status() != PlaylistStatus.EXPANDING; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(500);
		assertTrue(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isExpanding(app));

		long cancelledAt = System.currentTimeMillis();
		start(request("CANCEL"));
		// The service has already stopped itself when start returns, so the cancel acts on the
		// caller's thread and does not wait for the worker.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		Intent error = await("ERROR");
		// The running expansion must end within 2 seconds of the cancel.
		assertTrue(System.currentTimeMillis() - cancelledAt < 2000);
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertSame(skeleton, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.getCurrentPlaylist());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}

	@Test
	public void statusHelpersReportTheStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus s : PlaylistStatus.values()) {
			// Writes the status straight into the service's preferences so each helper is checked
			// against every status value.
			app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", s.name()).commit();
			assertEquals(s, status());
			// EXPANDING is the only status that counts as expanding, and it counts as both loading
			// and saving.
			assertEquals(s == PlaylistStatus.EXPANDING, Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isExpanding(app));
			assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING,
					Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING,
					Audioplayer_1607014724_c2e4fbe588_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
