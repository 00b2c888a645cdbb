/*
 * Reads the app-wide default colour and label from resources through the given context.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.support.v4.content.ContextCompat;

final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The theme's primary colour, used where no screen colour is set.
	 */
	static int getDefaultColor(Context context) {
		// ContextCompat resolves the colour against the context's theme on every API level.
		return ContextCompat.getColor(context, R.color.primary);
	}

	/**
	 * The app's label. The colour is the caller's theme colour; the name is the same in every
	 * colour.
	 */
	static String getName(Context context, int themeColor) {
		return context.getString(R.string.app_name);
	}
}
