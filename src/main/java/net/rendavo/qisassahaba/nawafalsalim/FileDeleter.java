/*
 * Runs File.delete on each given path on a background thread, ANDs the outcomes together, and
 * reports that one result to the callback on the main thread.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. A path already gone counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// One failure makes the whole result false, but the loop still tries every remaining
			// path.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onResult(success);
	}
}
