package com.ixlerel.dev291430.app640530;

/**
 * Figures of a live stream's server, as SHOUTcast v1 reports them. empty() stands for "no
 * figures" and is compared by identity.
 */
public class AudioData {

	private static final AudioData EMPTY = new AudioData("");

	/** 0 when the server's stream is offline. */
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;
	private final String serverName;

	AudioData(String serverName) {
		this.serverName = serverName != null ? serverName : "";
	}

	public static AudioData empty() {
		return EMPTY;
	}

	/** The text the server shows with its figures, or "". */
	public String getServerName() {
		return serverName;
	}
}
