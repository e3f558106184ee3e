package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev291430.app640530.CacheItem.CacheState;
import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache jobs through AudioCacheService's start intents and binder, with FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater run on their own worker threads as
 * Android would start them, against the stand-in audio host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix of the service's action, broadcast and extra names as the tests spell them
	 * out.
	 */
	private static final String X = "com.ixlerel.dev291430.app640530.";
	/**
	 * SHARED is the older shared cache file and SCREEN the audio screen's own; both are cleared in
	 * tearDown together with other.dat.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String SCREEN = "Audioplayer_1607014724_c2e4fbe588_cache.dat";

	private AudioHost host;
	private Application app;
	/**
	 * The service the tests talk to; savesTheIndexAndLoadsItBack replaces it with a fresh
	 * instance.
	 */
	private AudioCacheService service;
	private NotificationManager notifications;
	/** AudioCache broadcasts, in order. */
	private final List<Intent> events = Collections.synchronizedList(new ArrayList<Intent>());
	/** The download notification as it stood at each FileDownloader PROGRESS. */
	private final List<Notification> progress = new ArrayList<>();
	/** Every service started here, destroyed after the test (LocalBroadcastManager outlives it). */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	/**
	 * Kept so tearDown can unregister them: index 0 records events, index 1 records progress.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(0);
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Goes through create() so the controller is destroyed in tearDown.
		service = create();
		IntentFilter filter = new IntentFilter();
		// The eight AudioCache broadcast actions that count() and last() look for.
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"})
			filter.addAction(X + "AudioCache.broadcast." + a);
		// LocalBroadcastManager matches only when the filter holds every category of the intent,
		// so the default category must be named here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		receivers.add(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		});
		lbm.registerReceiver(receivers.get(0), filter);
		// Registered after the service's own receiver, so the service has already updated it.
		IntentFilter progressFilter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receivers.add(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Taken while the broadcast is delivered; null if no download notification is
				// posted at that moment.
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		});
		lbm.registerReceiver(receivers.get(1), progressFilter);
	}

	@After
	public void tearDown() {
		for (ServiceController<?> controller : controllers)
			controller.destroy();
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		host.stop();
		// Clears the in-memory map for each file, so the next test starts with nothing cached in
		// memory.
		for (String file : new String[] {SHARED, SCREEN, "other.dat"})
			AudioCacheService.putCacheMap(file, null);
	}

	private AudioCacheService create() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controllers.add(controller);
		return controller.get();
	}

	private static void idle() {
		// Runs pending main-looper work, which is where LocalBroadcastManager delivers its
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the worker threads run and the main looper deliver, until cond holds (bounded). */
	private static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// Bounded at 200 rounds of 25 ms, about five seconds; the assertion after the loop turns a
		// timeout into a failure with the given message.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(what, cond.getAsBoolean());
	}

	/** The next start request for cls, skipping the others. */
	private Intent next(Class<?> cls) {
		Intent intent;
		// Requests for other classes are taken off the queue and lost, so the order of next()
		// calls matters.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		// fail throws; the return below only satisfies the compiler.
		fail("no start request for " + cls.getSimpleName());
		return null;
	}

	private boolean started(Class<?> cls) {
		// Looks at the started requests without taking one, so a later next() can still take it.
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return true;
		return false;
	}

	/** Starts the service that the last request for cls asked for; its worker takes the intent. */
	private <T extends Service> ServiceController<T> run(Class<T> cls) {
		Intent request = next(cls);
		// Each call builds a new instance; to hand the same instance a later request, call
		// withIntent on the returned controller, as the cancel and merge tests do.
		ServiceController<T> controller = Robolectric.buildService(cls, request).create();
		controllers.add(controller);
		controller.startCommand(0, 1);
		return controller;
	}

	private int count(String action) {
		int n = 0;
		// A synchronized list must still be locked by hand while it is iterated.
		synchronized (events) {
			for (Intent i : events)
				if (i.getAction().equals(X + "AudioCache.broadcast." + action))
					n++;
		}
		return n;
	}

	private Intent last(String action) {
		// Stays null when no such broadcast arrived; the loop keeps the latest match.
		Intent found = null;
		synchronized (events) {
			for (Intent i : events)
				if (i.getAction().equals(X + "AudioCache.broadcast." + action))
					found = i;
		}
		return found;
	}

	private Intent command(String action, String uri) {
		// An explicit intent for AudioCacheService carrying the given action; the uri goes in the
		// FROM_URI extra.
		Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
		if (uri != null)
			intent.putExtra(X + "extra.FROM_URI", uri);
		return intent;
	}

	private AudioCacheService bind() {
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
		return binder.serviceRef.get();
	}

	/** The DOWNLOAD start intent as the screen sends it, run to the end. */
	private void download(String url) throws InterruptedException {
		// Baseline taken first, so the wait also works for later downloads in the same test: with
		// one earlier download ended, done is 1 and the wait lasts until the sum reaches 2.
		int done = count("DOWNLOADED") + count("ERROR");
		service.onStartCommand(command("DOWNLOAD", url), 0, 1);
		run(FileDownloader.class);
		await("download of " + url + " ends", () -> count("DOWNLOADED") + count("ERROR") > done);
	}

	private String extra(Intent intent, String name) {
		return intent.getStringExtra(X + "extra." + name);
	}

	@Test
	public void downloadsATrackWithProgressThenAutoplays() throws Exception {
		String url = host.url("/files/tone_880.wav");
		PendingIntent play = PendingIntent.getService(app, 1,
				new Intent(X + "audio.action.PLAY", null, app, AudioService.class), 0);
		// AUTOPLAY with a PendingIntent asks the service to start playback once the file is
		// cached.
		service.onStartCommand(command("DOWNLOAD", url).putExtra(X + "extra.AUTOPLAY", true)
				.putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
		// The service goes to the foreground as soon as the download is requested, before the
		// downloader runs.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		run(FileDownloader.class);
		await("DOWNLOADED", () -> count("DOWNLOADED") == 1);

		assertEquals(1, count("DOWNLOADING"));
		String path = extra(last("DOWNLOADED"), "TO_PATH");
		assertEquals(url, extra(last("DOWNLOADED"), "FROM_URI"));
		// The cached file must match the host's tone byte for byte.
		assertArrayEquals(AudioHost.tone(880, 1), Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(path, item.path);
		assertTrue(item.keepOffline);
		// The progress notification showed the whole file, named by its file name.
		assertEquals(1, progress.size());
		Notification shown = progress.get(0);
		assertEquals(AudioHost.tone(880, 1).length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(AudioHost.tone(880, 1).length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(new File(path).getName(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The notification is removed once the download ends.
		assertNull("download notification gone", shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// Once cached, the play request goes to the audio service.
		assertEquals(X + "audio.action.PLAY", next(AudioService.class).getAction());
	}

	@Test
	public void aSecondRequestAnswersAlreadyInCache() throws Exception {
		String url = host.url("/files/tone_990.wav");
		download(url);
		service.onStartCommand(command("DOWNLOAD", url), 0, 2);
		idle();
		// No new start request, so no second FileDownloader run.
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(1, count("ALREADY_IN_CACHE"));
		assertEquals(service.getFilePath(url), extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
		assertEquals(CacheState.READY, service.getItem(url).state);
		// Nothing downloads, so no "Downloading" notification stays.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// Nor after a refused request.
		assertFalse(service.download("", false, false, null));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void htmlOrMissingFilesEndInErrorWithTheirMessage() throws Exception {
		// Each case pairs a URL with a fragment expected in the error message: an HTML page, and a
		// missing file answered with 404.
		String[][] cases = {{host.url("/page.html"), "text/html"}, {host.url("/files/none.wav"), "404"}};
		for (String[] c : cases) {
			download(c[0]);
			Intent error = last("ERROR");
			assertEquals(c[0], extra(error, "FILE"));
			assertTrue(extra(error, "ERROR_MESSAGE"), extra(error, "ERROR_MESSAGE").contains(c[1]));
			assertEquals(CacheState.ERROR, service.getItem(c[0]).state);
			String path = service.getFilePath(c[0]);
			// Neither the final file nor its .part file may remain after a failed download.
			assertFalse(new File(path).exists() || new File(path + ".part").exists());
		}
		assertEquals(0, count("DOWNLOADED"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String url = host.url("/files/tone_1100.wav");
		String queued = host.url("/files/tone_990.wav");
		host.throttleMillis = 100;
		AudioCacheService bound = bind();
		assertTrue(bound.download(url, false, false, null));
		assertTrue(bound.download(queued, false, false, null));
		// The first run takes the first queued request; the next line gives the same downloader
		// the second one with startId 2.
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
		File part = new File(bound.getFilePath(url) + ".part");
		await("download under way", () -> part.exists() && bound.getItem(url).state == CacheState.DOWNLOADING);

		bound.cancelDownload(url);
		// The cancel reaches the downloader as a third start request with startId 3.
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
		// The download queued behind it still runs, so the downloader does not stop.
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
		// The cancelled download's partial file must be removed.
		await("partial file removed", () -> !part.exists());
		await("the queued download ends", () -> count("DOWNLOADED") == 1);
		await("the downloader stops once its queue is empty", () -> shadowOf(downloader.get()).isStoppedBySelf());
		idle();

		assertEquals(CacheState.CANCELLED, bound.getItem(url).state);
		// A cancelled download leaves no final file either.
		assertFalse(new File(bound.getFilePath(url)).exists());
		assertEquals(queued, extra(last("DOWNLOADED"), "FROM_URI"));
		assertEquals(0, count("ERROR"));
		// No download notification remains once the queue has drained.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String url = host.url("/files/tone_880.wav");
		download(url);
		// Read before the delete so the path can be checked against the DELETED broadcast.
		String path = service.getFilePath(url);
		service.onStartCommand(command("DELETE", url), 0, 2);
		await("DELETED", () -> count("DELETED") == 1);
		assertEquals(url, extra(last("DELETED"), "FROM_URI"));
		assertEquals(path, extra(last("DELETED"), "TO_PATH"));
		assertFalse(new File(path).exists());
		// After deletion the entry stays known but returns to READY with keepOffline cleared.
		assertEquals(CacheState.READY, service.getItem(url).state);
		assertFalse(service.getItem(url).keepOffline);
	}

	@Test
	public void savesTheIndexAndLoadsItBack() throws Exception {
		String url = host.url("/files/tone_880.wav");
		download(url);
		service.onStartCommand(command("SAVE_CACHE", null).putExtra(X + "extra.FILENAME", SCREEN), 0, 2);
		run(AudioCacheSaver.class);
		await("SAVED", () -> count("SAVED") == 1);
		assertEquals(SCREEN, extra(last("SAVED"), "FILENAME"));
		String saved = new String(Files.readAllBytes(app.getFileStreamPath(SCREEN).toPath()), StandardCharsets.UTF_8);
		// Each saved line starts with uri, path, state and keepOffline, separated by tabs.
		assertTrue(saved, saved.startsWith(url + "\t" + service.getFilePath(url) + "\tDOWNLOADED\ttrue"));

		// A new process: nothing in memory, the screen binds and takes its cache file.
		AudioCacheService.putCacheMap(SCREEN, null);
		service = create();
		AudioCacheService bound = bind();
		bound.switchCache(SCREEN);
		run(AudioCacheLoader.class);
		await("LOADED", () -> count("LOADED") == 1);
		assertEquals(SCREEN, extra(last("LOADED"), "FILENAME"));
		assertEquals(CacheState.DOWNLOADED, bound.getItem(url).state);
		assertTrue(bound.isCached(url));
		// LOAD_CACHE reads the current file again.
		bound.setState(host.url("/files/tone_990.wav"), CacheState.QUEUED);
		service.onStartCommand(command("LOAD_CACHE", null), 0, 3);
		run(AudioCacheLoader.class);
		await("LOADED again", () -> count("LOADED") == 2);
		assertEquals(CacheState.DOWNLOADED, bound.getItem(url).state);
		assertEquals(CacheState.QUEUED, bound.getItem(host.url("/files/tone_990.wav")).state);
	}

	private void writeIndex(String file, String uri, String path) throws Exception {
		// Writes a one-line index in the saved format, with a fifth field after keepOffline.
		try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write((uri + "\t" + path + "\tDOWNLOADED\ttrue\t100\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void switchesToTheScreenCacheAndMergesTheOldSharedOne() throws Exception {
		String fresh = host.url("/files/tone_880.wav");
		download(fresh);
		writeIndex(SHARED, "http://127.0.0.1/old.mp3", "/old.mp3");
		writeIndex(SCREEN, "http://127.0.0.1/screen.mp3", "/screen.mp3");

		// As the screen does once bound.
		AudioCacheService bound = bind();
		// The merge is requested before the switch, so the loader takes SHARED first and SCREEN
		// second, as the two LOADED filenames confirm.
		bound.mergeAndDelete(SHARED);
		bound.switchCache(SCREEN);
		ServiceController<AudioCacheLoader> loader = run(AudioCacheLoader.class);
		await("shared file merged", () -> count("LOADED") == 1);
		assertEquals(SHARED, extra(last("LOADED"), "FILENAME"));
		loader.withIntent(next(AudioCacheLoader.class)).startCommand(0, 2);
		await("screen file loaded", () -> count("LOADED") == 2);

		for (String uri : new String[] {fresh, "http://127.0.0.1/old.mp3", "http://127.0.0.1/screen.mp3"})
			assertEquals(uri, CacheState.DOWNLOADED, bound.getItem(uri).state);
		await("old shared file deleted", () -> !app.getFileStreamPath(SHARED).exists());
		// Once the shared file is gone, a second merge starts no service.
		bound.mergeAndDelete(SHARED);
		assertNull(shadowOf(app).peekNextStartedService());

		// The merged cache is saved under the screen's file.
		service.onStartCommand(command("SAVE_CACHE", null).putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 3);
		run(AudioCacheSaver.class);
		await("SAVED", () -> count("SAVED") == 1);
		String saved = new String(Files.readAllBytes(app.getFileStreamPath(SCREEN).toPath()), StandardCharsets.UTF_8);
		assertEquals(saved, 3, saved.split("\n").length);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = host.url("/files/tone_990.wav");
		AudioCacheService bound = bind();
		bound.switchCache("other.dat");
		run(AudioCacheLoader.class);
		// other.dat does not exist yet, so the loader ends in an ERROR broadcast.
		await("other.dat not found", () -> count("ERROR") == 1);
		PendingIntent play = PendingIntent.getService(app, 2,
				new Intent(X + "audio.action.PLAY", null, app, AudioService.class), 0);
		bound.download(url, false, true, play);
		run(FileDownloader.class);
		// The screen's file becomes current while the download runs.
		bound.switchCache(SCREEN);
		// The updater is requested while the download is still running, once the current file has
		// changed.
		await("updater started", () -> started(AudioCacheUpdater.class));
		run(AudioCacheUpdater.class);
		await("DOWNLOADED", () -> count("DOWNLOADED") == 1);

		// The finished download is not in the current SCREEN cache; it is recorded in other.dat,
		// the file that was current when it was requested.
		assertFalse(bound.isTracked(url));
		AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
		assertEquals(CacheState.DOWNLOADED, other.getState(url));
		assertTrue(new File(other.getFilePath(url)).exists());
		assertEquals(X + "audio.action.PLAY", next(AudioService.class).getAction());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}
}
