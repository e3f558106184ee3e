package com.ixlerel.dev291430.app640530;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so no two of them share one PendingIntent and its extras.
 */
public final class PendingIntentIds {

	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private PendingIntentIds() {
	}

	/** A new request code, larger than every earlier one. */
	public static int nextId() {
		return NEXT.getAndIncrement();
	}
}
