package com.drasaria.lagu.korea;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call. */
final class RequestCodes {
	/**
	 * Starts at 100, so the first code is 101; atomic, so concurrent calls get distinct codes.
	 */
	private static final AtomicInteger last = new AtomicInteger(100);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
