/*
 * A size-bounded, least-recently-used table of per-track cache records (downloaded flag, file
 * path, status, progress) that the audio cache services and the player share. Setters create a
 * missing record through obtain, update it under the lock and call the status listener only when a
 * value changed. Adding past the size evicts the least recently used record and deletes its file.
 * save and load write and read a flat binary file in the app's files folder, and mergeFrom folds a
 * loaded map into the live one.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri. The service changes it on the main
 * thread while the loader, saver, updater and the list's sync task read or write it on worker
 * threads, so every access to the entries holds the map's lock. Listeners are called outside it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

	/**
	 * Volatile, because the service may set these on the main thread while worker threads read
	 * them in tell and removeEldestEntry.
	 */
	public volatile CacheOperations.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	/**
	 * Read and written under this map's lock, except in load, which fills a map that no other
	 * thread can see yet.
	 */
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order, so the entry dropped past the size is the one least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with size 3, the put of a fourth distinct key drops the record that was
				// read or written least recently; a get counts as use, so reading a record keeps
				// it.
				if (size() <= size) return false;
				String path = eldest.getValue().filePath;
				if (path.length() > 0) {
					File file = new File(path);
					// Counted a success when the file is gone afterwards, whether or not this call
					// removed it; a record with an empty path has no file to delete.
					boolean success = file.delete() || !file.exists();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) listener.onDeleted(eldest.getKey(), path, success);
				}
				// The record is dropped even if deleting its file failed.
				return true;
			}
		};
	}

	/**
	 * The app's own folder on external storage. getExternalFilesDir has the system create it, as
	 * the app may not create Android/data/<package> without the storage permission; the list's
	 * sync checks that external storage is mounted before trusting a downloaded file.
	 */
	public String getCacheDirectory(Context context) {
		return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : 0;
	}

	public void setProgress(String key, int progress) {
		CacheItem.Status status;
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.progress != progress;
			item.progress = progress;
			status = item.status;
		}
		// The listener runs after the lock is released and receives the record's current status,
		// since progress has no status of its own.
		if (changed) tell(key, status);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.progress != progress || item.status != status;
			item.progress = progress;
			item.status = status;
		}
		if (changed) tell(key, status);
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		if (changed) tell(key, status);
	}

	public synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		// Both the flag and a non-empty path are needed; the file on disk is not checked here, and
		// AudioService checks that itself before playing it.
		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	/**
	 * A copy: the sync task reads it on a worker thread while the service goes on changing the
	 * record.
	 */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/**
	 * The sync task passes a record's stored path instead of a key; a path stands for itself.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		if (item != null) return item.filePath;
		// Example: an unknown key that is an absolute path starting with "/" comes back unchanged,
		// while an unknown uri or null gives "".
		return key != null && new File(key).isAbsolute() ? key : "";
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).filePath = path != null ? path : "";
	}

	/**
	 * Where the uri downloads to. The same uri always gets the same path, so a download that
	 * resumes after a restart, or a record merged from another cache file, points at one file; the
	 * hash keeps apart tracks whose file names are alike, and the name is what the notification
	 * shows.
	 */
	public String createTempPath(Context context, String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Example: a last segment of "my track.mp3" becomes "my_track.mp3", and a uri without a
		// path segment falls back to "audio".
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
		// %08x prints the uri's hashCode as eight lowercase hex digits with leading zeros, placed
		// before the cleaned name and an underscore.
		return new File(getCacheDirectory(context), String.format("%08x_%s", uri.hashCode(), name)).getPath();
	}

	/**
	 * The key under which a uri or a downloaded file's path is recorded, or "" when neither is.
	 */
	public synchronized String getCacheKey(String key) {
		// A direct key wins; otherwise every record is scanned for a matching file path, and the
		// first match in access order is returned.
		if (items.containsKey(key)) return key;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().filePath.equals(key)) return entry.getKey();
		}
		return "";
	}

	/**
	 * The flag is part of what the service saves, and the listener is its only sign of a change.
	 */
	public void markDownloaded(String key, boolean downloaded) {
		CacheItem.Status status;
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.downloaded != downloaded;
			item.downloaded = downloaded;
			status = item.status;
		}
		if (changed) tell(key, status);
	}

	/**
	 * Takes in the records of a map that is newer than this one: its state wins, but a download
	 * that only this map knows of stays, so loading a file never forgets a file on disk.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// Copied first, so the two locks are never held together.
		synchronized (other) {
			theirs = new LinkedHashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem their = entry.getValue(), mine = items.get(entry.getKey());
				if (mine == null) {
					items.put(entry.getKey(), their);
					continue;
				}
				// Example: if the other map says not downloaded and this one says downloaded, the
				// flag and path stay; any other combination takes the other's flag, and its path
				// when that is non-empty.
				if (their.downloaded || !mine.downloaded) {
					mine.downloaded = their.downloaded;
					if (their.filePath.length() > 0) mine.filePath = their.filePath;
				}
				// NONE and 0 count as unset, so they never overwrite a value that this map holds.
				if (their.status != CacheItem.Status.NONE) mine.status = their.status;
				if (their.progress != 0) mine.progress = their.progress;
			}
		}
	}

	/**
	 * Written beside the target and renamed over it, so a process killed mid-write leaves the old
	 * file whole.
	 */
	synchronized void save(Context context, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName), temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			// Layout: the record count, then for each record its key, downloaded flag, path,
			// status name and progress; load reads in the same order, so the two must change
			// together.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.filePath);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
	}

	/**
	 * Throws FileNotFoundException when the file does not exist. The listeners are left to the
	 * service that takes the map.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// Filled through the same size-bounded table, so a file with more records than the default
		// size keeps only the last ones read, and the files of the dropped records are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(new File(context.getFilesDir(), fileName))));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem(in.readBoolean(), in.readUTF(),
						CacheItem.Status.valueOf(in.readUTF()), in.readInt());
				// The process that was downloading it is gone; QUEUED is what the list's sync
				// restarts once the network is up.
				if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}

	/** Called with the lock held. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void tell(String key, CacheItem.Status status) {
		// Read once into a local, so the null check and the call see the same listener.
		CacheOperations.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}
}
