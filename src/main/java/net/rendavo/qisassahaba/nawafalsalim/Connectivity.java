/*
 * Answers whether the device has a connected network, reaching the system service through an
 * application context found by reflection.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class Connectivity {

	private Connectivity() {
	}

	/**
	 * Callers hold no Context, so the application's own is taken from the process's ActivityThread
	 * (a hidden but long-stable call) and the ConnectivityManager answers as it does everywhere
	 * else, which also lets a test switch the network off.
	 */
	static boolean isOnline() {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			// No active network yields null, which counts as offline; a network that exists but is
			// not yet connected also counts as offline.
			return info != null && info.isConnected();
		} catch (Exception e) {
			// Without a context nothing can tell; a download that then fails reports its own error.
			return true;
		}
	}
}
