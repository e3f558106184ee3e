package com.ixlerel.dev291430.app640530;

/**
 * The figures of a SHOUTcast v1 /7.html page: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the current song title, comma separated. The
 * title, the last field, may itself hold commas; it is the server's line under the track title
 * (getServerName).
 */
public class StreamStats extends AudioData {

	StreamStats(String[] figures) {
		super(figures[6]);
		currentListeners = Integer.parseInt(figures[0].trim());
		serverStatus = Integer.parseInt(figures[1].trim());
		peakListeners = Integer.parseInt(figures[2].trim());
		maxListeners = Integer.parseInt(figures[3].trim());
		uniqueListeners = Integer.parseInt(figures[4].trim());
		bitrate = Integer.parseInt(figures[5].trim());
	}
}
