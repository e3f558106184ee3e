package com.ixlerel.dev291430.app640530;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the figures of a live stream's server from its SHOUTcast v1 page /7.html, on the
 * stream's own scheme, host and port.
 * A page without the figures is reported with onError(url, -1), figures that are not numbers
 * with onError(url, -3), and a server that cannot be reached with onError(url, -2); the screen
 * remembers the url of a bad page (-1, -3) so it does not ask again. After an error the listener
 * still gets onLoaded(null), which closes the progress dialog with the title alone.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	public interface ResultListener {
		void onLoaded(StreamStats stats);

		void onError(String html, int errorCode);
	}

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast v1 serves its HTML pages to browsers only and the stream to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = -1;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				page.write(buffer, 0, n);
			}
			// The figures are the page's only text: drop the tags around them.
			String[] figures = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (figures.length < 7) {
				errorCode = -1;
				return null;
			}
			return new StreamStats(figures);
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -2;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		listener.onLoaded((StreamStats) result);
	}
}
