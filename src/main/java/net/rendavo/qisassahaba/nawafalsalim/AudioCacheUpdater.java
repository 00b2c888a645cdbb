/*
 * Handles each request on the worker while in the foreground: it takes the map registered for the
 * file, or loads it, or starts an empty one when the file is missing; it then records the key as
 * downloaded at PATH, saves the file and broadcasts SAVED or ERROR with the request's extras.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the download
 * was asked for while that file was current.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			// A registered map is the one in memory; changing only the file would lose it at its next save.
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The path is set before the downloaded flag, so a listener woken by markDownloaded
			// already finds the file path in place.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.markDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		stopForeground(true);
		AudioCacheSaver.reply(this, "net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast." + result, intent);
	}
}
