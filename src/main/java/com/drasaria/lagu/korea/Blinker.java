package com.drasaria.lagu.korea;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
final class Blinker implements Runnable {
	/**
	 * Each tick is posted 500 ms after the previous one ran, so the time the tick takes adds to
	 * the period.
	 */
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	Blinker(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			// Only the first start() posts, so calling start() twice still gives one chain of
			// ticks.
			running = true;
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// A run already taken off the queue before stop() sees running false, so it neither ticks
		// nor posts again.
		if (running) {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	}
}
