package com.ixlerel.dev291430.app640530;

/**
 * How a screen plays its tracks.
 */
public enum PlayerType {
	STREAM
}
