package com.ixlerel.dev291430.app640530;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} from {@link #start()} until
 * {@link #reset()}; the player blinks its time label with it while paused.
 */
public class BlinkRunnable implements Runnable {

	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkRunnable(Runnable tick) {
		this.tick = tick;
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL_MS);
	}

	/** Starts blinking; a second start restarts the one chain rather than adding another. */
	public void start() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MS);
	}

	/** Stops blinking. */
	public void reset() {
		handler.removeCallbacks(this);
	}
}
