/*
 * Closes an asset descriptor passed in as a MetadataTask parameter and reports an empty
 * StreamInfo.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * An asset is a plain file with no stream status, so the result is always StreamInfo.empty().
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

	public AssetInfoTask(MetadataLoadedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... params) {
		// The inherited url is cleared, as an asset has no address.
		url = "";
		// The caller opened the descriptor and hands it over, so this task closes it.
		try {
			if (params.length > 0 && params[0] != null) {
				params[0].close();
			}
		} catch (IOException e) {
			// A failed close is only logged, and the result is the same.
			e.printStackTrace();
		}
		return StreamInfo.empty();
	}
}
