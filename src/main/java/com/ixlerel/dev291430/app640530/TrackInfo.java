package com.ixlerel.dev291430.app640530;

/**
 * Tags of one track; a tag the track lacks is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
