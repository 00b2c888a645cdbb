/*
 * Answers whether Up navigation is reachable by asking the package manager whether any listed
 * parent class is a declared activity.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent to go Up to.
 */
class ParentLookup {

	/**
	 * True when one of the activity's parent class names is an activity of this app. The style
	 * name does not change the answer.
	 */
	boolean isReachable(AndromoActivity activity, String style) {
		String[] parents = activity.getParentClassNamesArray();
		if (parents != null) {
			for (String parent : parents) {
				try {
					// The ComponentName pairs the activity's own package with the name, so a class
					// from another app never resolves.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app
				}
			}
		}
		return false;
	}
}
