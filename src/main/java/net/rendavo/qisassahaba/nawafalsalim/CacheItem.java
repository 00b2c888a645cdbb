/*
 * A mutable record of one cached track: whether it is downloaded, where its file lies, its Status
 * and a playback position. empty() gives the blank record, and copy() gives a separate record
 * holding the same four values.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * One track's record in the audio cache. progress is the playback position in milliseconds.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	public boolean downloaded;
	public String filePath;
	public Status status;
	public int progress;

	CacheItem(boolean downloaded, String filePath, Status status, int progress) {
		this.downloaded = downloaded;
		// Callers test filePath.length() without a null check.
		this.filePath = filePath != null ? filePath : "";
		this.status = status;
		this.progress = progress;
	}

	public static CacheItem empty() {
		return new CacheItem(false, "", Status.NONE, 0);
	}

	CacheItem copy() {
		return new CacheItem(downloaded, filePath, status, progress);
	}
}
