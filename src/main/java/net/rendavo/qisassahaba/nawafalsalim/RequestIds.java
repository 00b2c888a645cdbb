/*
 * Hands out rising PendingIntent request codes from one process-wide atomic counter, starting at
 * 1001, and can be called from any thread.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in extras are the same
 * PendingIntent unless their request codes differ, so each call gives a new one.
 */
final class RequestIds {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestIds() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
