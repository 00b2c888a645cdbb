/*
 * The base for background StreamInfo lookups: a subclass's doInBackground fills url and returns
 * the info, and onPostExecute hands both to the listener.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.os.AsyncTask;

/**
 * Looks up a track's StreamInfo off the main thread and hands it to the listener on the main
 * thread. A cancelled task never calls the listener, because AsyncTask skips onPostExecute then.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface MetadataLoadedListener {
		void onMetadataLoaded(String url, StreamInfo info);
	}

	private final MetadataLoadedListener listener;
	/** Set by the subclass in doInBackground; onPostExecute runs after it, so it sees the value. */
	protected String url;

	protected MetadataTask(MetadataLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// With a null listener the lookup still runs, but its result is dropped.
		if (listener != null) {
			listener.onMetadataLoaded(url, info);
		}
	}
}
