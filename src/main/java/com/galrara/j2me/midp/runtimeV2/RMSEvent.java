/*
 * One queued store event, linked through iNext into RMSEventThread's queue.
 */
package com.galrara.j2me.midp.runtimeV2;

final class RMSEvent
{
	RMSEvent iNext;

	Store iStore;
	String iEvent;
	int iRecordId;
} // RMSEvent
