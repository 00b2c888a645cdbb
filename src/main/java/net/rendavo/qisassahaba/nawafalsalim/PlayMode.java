/*
 * Two ways of handling a remote track, stored by enum name.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * How the episode screen plays a remote track. The names are stored in the DEFAULT_PLAY_MODE
 * preference, so they must match the values of the preference list.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD_AND_PLAY
}
