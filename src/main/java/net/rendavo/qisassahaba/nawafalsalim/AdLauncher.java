/*
 * Keeps an activity and the intent it should start, and starts that screen when run;
 * AdManager.showInterstitial runs it straight away on the caller's thread.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screen that waited for an interstitial ad, once the ad is done.
 */
class AdLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	AdLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
