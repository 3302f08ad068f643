/*
 * A synchronized singly linked FIFO of Event objects: enqueue links at the tail and notifies one
 * waiter, while dequeue waits while empty and unlinks from the head.
 */
package com.galrara.j2me.midp.runtimeV2;

final class EventQueue
{





	synchronized Event dequeue()
	{
		while (true)
		{
			try
			{
				if (iHead == null)
					wait();
				Event event = iHead;
				if (event != null)
				{



					// A lone element empties the queue, so both ends are reset.
					if (iHead == iTail)
					{
						iTail = null;
						iHead = null;
					}
					else
						iHead = event.iNext;
				}
				return event;
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	synchronized void enqueue(Event aEvent)
	{
		if (iTail != null)
		{
			iTail.iNext = aEvent;
			iTail = aEvent;
		}
		else
		{
			iTail = aEvent;
			iHead = aEvent;
		}
		notify();
	}

	Event iHead, iTail;
}
