/*
 * Answers a metadata request for a local path without any network work: it records the path as the
 * url and returns an empty StreamInfo.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * A local file has no stream status, so the result is always StreamInfo.empty().
 */
public class LocalInfoTask extends MetadataTask<String> {

	public LocalInfoTask(MetadataLoadedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		url = params.length > 0 ? params[0] : null;
		return StreamInfo.empty();
	}
}
