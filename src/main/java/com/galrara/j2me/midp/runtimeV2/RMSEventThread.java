/*
 * Delivers store events to RMS on one worker thread, which the first event starts. event appends
 * to a singly linked queue and notifies; run takes events in arrival order, waits while the queue
 * is empty, and passes each event to RMS.event.
 */
package com.galrara.j2me.midp.runtimeV2;

final class RMSEventThread
    implements Runnable
{
	private RMS iRMS;
	private Thread iThread;
    private RMSEvent iHead;
    private RMSEvent iTail;

    RMSEventThread(RMS aRMS)
    {
    	iRMS = aRMS;
    }

    public void run()
    {
    	while (true)
    		{
    		synchronized (this)
    		{
    			RMSEvent event = dequeue();
    			if (event != null)
					{iRMS.event(event);}
    		}
    	}
    	
    }

    /**
     * Synchronized so the thread starts only once, and so enqueue and notify happen while holding
     * the monitor that dequeue waits on.
     */
    synchronized void event(Store aStore, String aEvent, int aRecordId)
    {
    	RMSEvent event = new RMSEvent();
		event.iStore = aStore;
		event.iEvent = aEvent;
		event.iRecordId = aRecordId;

		if (iThread == null)
		{
			iThread = new Thread(this);
			iThread.start();
		}

		enqueue(event);
    }

    private RMSEvent dequeue()
    {
    	while (true)
    	{
    		RMSEvent event = iHead;
    		if (iHead == null)
    			{
    			try
    			{
    				wait();
    			}
    			catch (InterruptedException iex) {}
    		}
    		else
    		{
    			// With one event left, head and tail are both cleared so enqueue starts a new
    			// list.
    			if (iHead != iTail)
    				{iHead = event.iNext;}
    			else // (iHead == iTail)
				{
					iHead = null;
					iTail = null;
				}
				return event;
    		}
    	}
    }

    private void enqueue(RMSEvent aEvent)
    {
		if (iHead != null)
  		{
  			iTail.iNext = aEvent;
  			iTail = aEvent;
  		}
		else
		{
  			iHead = aEvent;
  			iTail = aEvent;
  		}
   		notify();
    }
} // RMSEventThread
