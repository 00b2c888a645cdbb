/*
 * Keeps a single Runnable, given at construction and held in a final field.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * Holds the tick that blinks the current-time text while playback is paused.
 */
final class BlinkTimer {

	private final Runnable tick;

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}
}
