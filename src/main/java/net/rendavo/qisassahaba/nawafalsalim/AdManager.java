/*
 * All calls are static and do nothing except showInterstitial, which runs the launcher before it
 * returns, so the next screen starts on the caller's thread with nothing shown in between.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The banner slot stays empty and an interstitial
 * hands over to its launcher at once.
 */
final class AdManager {

	private AdManager() {
	}

	static void showBanner(Activity activity, LinearLayout adLayout) {
	}

	static void showInterstitial(Activity activity, AdLauncher launcher) {
		launcher.run();
	}

	static void release(Context context) {
	}

	static void onActivityRestarted() {
	}
}
