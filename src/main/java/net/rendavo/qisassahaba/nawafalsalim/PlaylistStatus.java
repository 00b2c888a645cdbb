/*
 * Names the states that the playlist manager moves through while it loads, expands and saves a
 * playlist, including the failure and cancel states.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * Steps of the playlist manager. The names are stored in preferences and sent as the STATUS
 * extra, so they must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
