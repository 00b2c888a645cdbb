package net.rendavo.qisassahaba.nawafalsalim;

/**
 * Resource ids that views read by name rather than through R.
 */
final class ResourceIds {

	private ResourceIds() {
	}

	static final class Styleable {
		/** Index 0 is the scrim drawable (attribute insetForeground). */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
