package com.ixlerel.dev291430.app640530.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote audio hosts that the app's tracks point at, on 127.0.0.1 only.
 * It serves files with their content types (generated WAV tones under /files/, M3U lists under
 * /lists/ and whatever a caller puts), streams audio bytes at /live to every client, and answers
 * a SHOUTcast-v1-style /7.html with figures from its own state: open stream connections, their
 * peak, the maximum, distinct client addresses, the bitrate and the stream status.
 * Run alone with: java AudioHost [port] (default 8765, the port the app's track data names).
 */
public final class AudioHost {

	public static final int DEFAULT_PORT = 8765;
	/** Stream figures: the configured listener limit and bitrate (kbps). */
	public volatile int maxListeners = 32;
	public volatile int bitrate = 128;
	/** False takes the stream offline: /live answers 503 and 7.html reports status 0. */
	public volatile boolean streamOnline = true;
	/** Pause between body chunks of served files, in ms, so a download can be caught mid-way. */
	public volatile int throttleMillis;

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	private final Set<String> listenerAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	private AudioHost(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "audio-host");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		put("/files/tone_880.wav", "audio/x-wav", tone(880, 1));
		put("/files/tone_990.wav", "audio/x-wav", tone(990, 1));
		put("/files/tone_1100.wav", "audio/x-wav", tone(1100, 1));
		put("/lists/more.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Tone 990\n" + url("/files/tone_990.wav")
				+ "\n#EXTINF:1,Tone 1100\n" + url("/files/tone_1100.wav") + "\n").getBytes(StandardCharsets.UTF_8));
		put("/page.html", "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	/** Starts a host on the given port; 0 takes a free one. */
	public static AudioHost start(int port) throws IOException {
		return new AudioHost(port);
	}

	public static void main(String[] args) throws Exception {
		AudioHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Audio host at " + host.url("/"));
		Thread.currentThread().join();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** Serves the body at the path with the content type. */
	public void put(String path, String contentType, byte[] body) {
		bodies.put(path, body);
		types.put(path, contentType);
	}

	/** Takes the body at the path away, so the path answers 404. */
	public void remove(String path) {
		bodies.remove(path);
		types.remove(path);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int currentListeners() {
		return currentListeners;
	}

	/** A mono 8 kHz 16-bit PCM WAV tone. */
	public static byte[] tone(int hertz, int seconds) {
		int samples = 8000 * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
		writeWavHeader(out, samples * 2);
		for (int i = 0; i < samples; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000.0));
			out.write(v & 0xff);
			out.write((v >> 8) & 0xff);
		}
		return out.toByteArray();
	}

	private static void writeWavHeader(ByteArrayOutputStream out, int dataBytes) {
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
		le(out, 36 + dataBytes, 4);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 16000, 4);
		le(out, 2, 2);
		le(out, 16, 2);
		out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
		le(out, dataBytes, 4);
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				sendStats(exchange);
			} else if (path.equals("/live")) {
				stream(exchange);
			} else if (bodies.containsKey(path)) {
				sendFile(exchange, types.get(path), bodies.get(path));
			} else {
				byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(404, body.length);
				exchange.getResponseBody().write(body);
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			exchange.close();
		}
	}

	private void sendFile(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		int chunk = throttleMillis > 0 ? 1024 : body.length;
		for (int at = 0; at < body.length; at += chunk) {
			out.write(body, at, Math.min(chunk, body.length - at));
			out.flush();
			pause();
		}
	}

	private void pause() {
		if (throttleMillis > 0) {
			try {
				Thread.sleep(throttleMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** SHOUTcast v1: current,status,peak,max,unique,bitrate,song title. */
	private void sendStats(HttpExchange exchange) throws IOException {
		String figures;
		synchronized (this) {
			figures = currentListeners + "," + (streamOnline ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ listenerAddresses.size() + "," + bitrate + ",Live tone";
		}
		byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Sends the same tone over and over until the client disconnects. */
	private void stream(HttpExchange exchange) throws IOException {
		if (!streamOnline) {
			exchange.sendResponseHeaders(503, -1);
			return;
		}
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] tone = tone(440, 1);
			while (streamOnline) {
				out.write(tone);
				out.flush();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return;
				}
			}
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}
}
