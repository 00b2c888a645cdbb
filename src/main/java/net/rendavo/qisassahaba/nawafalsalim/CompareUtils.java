/*
 * A static helper for comparing two objects that may be null; the class cannot be instantiated.
 */
package net.rendavo.qisassahaba.nawafalsalim;

final class CompareUtils {

	private CompareUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a value are not.
	 */
	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
