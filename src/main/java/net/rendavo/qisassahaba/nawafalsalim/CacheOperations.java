/*
 * A read-only view of the cache, keyed by a track's string key, plus a listener for status
 * changes.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * What the list needs to draw a row's cache state, without depending on the service itself.
 */
public interface CacheOperations {

	int getProgress(String key);

	CacheItem.Status getStatus(String key);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
