/*
 * A runnable event that EventQueue chains to the next queued one through iNext.
 */
package com.galrara.j2me.midp.runtimeV2;

abstract class Event {
	public abstract void run();

	Event iNext;
}
