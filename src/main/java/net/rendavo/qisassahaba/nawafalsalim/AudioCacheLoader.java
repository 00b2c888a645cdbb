/*
 * Handles one request at a time on the IntentService worker: it loads the cache file named in the
 * FILENAME extra, registers the resulting map with AudioCacheService and broadcasts the outcome
 * with the request's extras attached.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it under the file's name, where the cache
 * service picks it up on LOADED.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
		} catch (FileNotFoundException e) {
			// A missing file is told apart from other failures, and no map is registered in either
			// case.
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			// RuntimeException: a status name this version does not know.
			result = "ERROR";
		}
		// The reply carries MERGE_AND_DELETE back, which tells the service what the load was for.
		AudioCacheSaver.reply(this, "net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast." + result, intent);
	}
}
