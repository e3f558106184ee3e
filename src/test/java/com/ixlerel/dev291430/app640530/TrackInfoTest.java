/*
 * Robolectric tests for three background look-ups and the thread they answer on: AssetInfoTask and
 * FileInfoTask give TrackInfo tags for an asset descriptor or a URL, and StreamInfoTask gives
 * StreamStats from a stream server's stats page. Tags come from ShadowMediaMetadataRetriever
 * entries keyed by DataSource, so each test registers the same source the task opens. Both
 * listeners pass answers through hear(), which swaps any answer heard off the main thread for a
 * marker, so checking a value also checks its thread. awaitAnswers idles the main looper until
 * enough answers arrive. Figures come from AudioHost's /7.html or from a second server with chosen
 * pages.
 */
package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info dialog's look-ups: tags of asset and file tracks, figures of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private AudioHost host;
	/**
	 * Set only by serverWithPage; tearDown stops it when still set.
	 */
	private HttpServer other;
	/** What the listeners heard, in order; an answer off the main thread is heard as such. */
	private final List<Object> heard = new ArrayList<>();

	private void hear(Object answer) {
		// A marker string makes any value assertion fail for an off-thread answer; null becomes
		// "null" so it can be compared.
		heard.add(Looper.myLooper() != Looper.getMainLooper() ? "off main thread" : answer == null ? "null" : answer);
	}

	private final TrackInfoListener tags = this::hear;
	private final StreamInfoTask.ResultListener figures = new StreamInfoTask.ResultListener() {
		@Override
		public void onLoaded(StreamStats stats) {
			hear(stats);
		}

		@Override
		public void onError(String html, int errorCode) {
			hear(errorCode + " " + html);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(0);
	}

	@After
	public void tearDown() {
		host.stop();
		if (other != null) {
			other.stop(0);
		}
	}

	/** Runs the main looper until the listeners have heard n answers, for at most 10 s. */
	private void awaitAnswers(int n) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s.
		for (int i = 0; i < 500 && heard.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The message lists what was heard, so a timeout shows which answers arrived.
		assertEquals(heard.toString(), n, heard.size());
	}

	private static void tag(DataSource source) {
		// The shadow returns these values only for this source.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
	}

	private static void assertTags(Object answer) {
		TrackInfo info = (TrackInfo) answer;
		assertEquals("Tone maker", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2020", info.year);
	}

	@Test
	public void assetAndFileTagsReachTheListenerOnTheMainThread() throws Exception {
		// The screen opens the asset under the playlist's folder and hands the descriptor over.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audioplayer_1607014724_c2e4fbe588/tone_440.wav");
		// Keyed by the same descriptor, offset and length the task gets, so the shadow's lookup
		// matches.
		tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		new AssetInfoTask(tags).execute(afd);
		awaitAnswers(1);
		assertTags(heard.get(0));

		String file = host.url("/files/tone_880.wav");
		// File tracks are keyed by their URL string.
		tag(DataSource.toDataSource(file));
		new FileInfoTask(tags).execute(file);
		awaitAnswers(2);
		assertTags(heard.get(1));
	}

	@Test
	public void unreadableTrackAnswersNull() throws Exception {
		String page = host.url("/page.html");
		// The shadow throws for this source; the task must answer null rather than fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(page), new IllegalArgumentException("not audio"));
		new FileInfoTask(tags).execute(page);
		awaitAnswers(1);
		assertEquals("null", heard.get(0));
	}

	@Test
	public void liveStreamFiguresAreTheHostsOwn() throws Exception {
		// A real client on /live; the host counts it as a listener before it sends the headers.
		HttpURLConnection listener = (HttpURLConnection) new URL(host.url("/live")).openConnection();
		InputStream in = listener.getInputStream();
		// Reading a first chunk ensures the host's counters already include this client before
		// figures are asked for.
		in.read(new byte[100]);
		try {
			new StreamInfoTask(figures).execute(host.url("/live"));
			awaitAnswers(1);
		} finally {
			// Disconnected only after the answer, so the count stays 1 while the task reads the
			// page.
			listener.disconnect();
		}
		StreamStats stats = (StreamStats) heard.get(0);
		// One open connection, status 1 (online), peak 1 and one client address; limit and bitrate
		// are the host's own fields.
		assertEquals(1, stats.currentListeners);
		assertEquals(1, stats.serverStatus);
		assertEquals(1, stats.peakListeners);
		assertEquals(host.maxListeners, stats.maxListeners);
		assertEquals(1, stats.uniqueListeners);
		assertEquals(host.bitrate, stats.bitrate);
		assertEquals("Live tone", stats.getServerName());
	}

	/** A server that answers /7.html with the given page. */
	private String serverWithPage(String page) throws Exception {
		// Loopback only, port 0 for a free one.
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		// Only /7.html is served; the returned stream URL shares its host and port.
		return "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
	}

	@Test
	public void badStatsPageIsReportedWithTheRequestedUrlThenClosedWithNull() throws Exception {
		// Streams on other servers: one whose /7.html is an ordinary page, one whose figures are
		// not numbers.
		String page = serverWithPage("<html><body>Not audio</body></html>");
		new StreamInfoTask(figures).execute(page);
		awaitAnswers(2);
		// -1 for a page without figures, then onLoaded(null) closes the look-up.
		assertEquals("-1 " + page, heard.get(0));
		assertEquals("null", heard.get(1));
		other.stop(0);

		// Seven comma-separated fields like the host's page, none of them numbers.
		String words = serverWithPage("<html><body>one,up,two,many,three,fast,Song</body></html>");
		new StreamInfoTask(figures).execute(words);
		awaitAnswers(4);
		// -3 when the figures are not numbers, again followed by null.
		assertEquals("-3 " + words, heard.get(2));
		assertEquals("null", heard.get(3));
		other.stop(0);
		// Nulled so tearDown doesn't stop it again; the words URL now names a closed port.
		other = null;

		// A server that cannot be reached is no bad page: another code, so the screen asks again.
		new StreamInfoTask(figures).execute(words);
		awaitAnswers(6);
		// -2 for a server that cannot be reached, then null.
		assertEquals("-2 " + words, heard.get(4));
		assertEquals("null", heard.get(5));
	}
}
