/*
 * Runs a loop that takes ApplicationEvent objects off a FIFO queue and dispatches each one, on
 * this thread, to the Application given at construction. The queue is a singly linked list
 * threaded through each event's iQNext field, and iQSync guards its head and tail. enqueue appends
 * an event and notifies. dequeue blocks until an event exists. shutdown clears iRun and notifies,
 * after which dequeue returns null and run exits without dispatching.
 */
package com.galrara.j2me.midp.runtimeV2;

final class ApplicationThread
    extends Thread
{
    //
    // Constructor
    //
    ApplicationThread(String aName,
                      Application aApplication)
    {
        super(aName);
        iApplication = aApplication;
        iQSync = new Object();
        iRun = true;
    }

    //
    // Thread
    //
    public void run()
    {
        while(iRun)
        {
            ApplicationEvent	event = dequeue();

            // dequeue returns null once shutdown has cleared iRun, so this check keeps a null
            // event from being dispatched.
            if (!iRun)
            {
                break;
            }

            event.dispatch(iApplication);
        }
    }

    ApplicationEvent dequeue()
    {
        synchronized (iQSync)
        {
            for(;;)
            {
                ApplicationEvent event = iQHead;

                if (event != null)
                {
                    // When head equals tail this is the last event, and clearing both lets the
                    // next enqueue start a new list.
                    if (iQHead == iQTail)
                    {
                        iQHead = iQTail = null;
                    }
                    else
                    {
                        iQHead = event.iQNext;
                    }

                    return event;
                }

                try
                {
                    // A shutdown that came before this thread got here has already notified.
                    if (iRun)
                    {
                        iQSync.wait();
                    }
                }
                catch (InterruptedException x)
                {
                }

                // An interrupt or spurious wakeup while iRun is still set loops back to recheck
                // the head and wait again.
                if (!iRun)
                {
                    return null;
                }
            }
        }
    }

    void enqueue(ApplicationEvent aEvent)
    {
        synchronized (iQSync)
        {
            if (iQHead == null)
            {
                iQHead = aEvent;
                iQTail = aEvent;
            }
            else
            {
                iQTail.iQNext = aEvent;
                iQTail = aEvent;
            }

            iQSync.notify();    // Will only awaken the Application Thread.
        }
    }

    Application getApplication()
    {
        return iApplication;
    }

    void shutdown()
    {
        //
        // Stop the Application Thread.
        //
        iRun = false;

        // The flag is cleared before the lock is taken, so a dequeue that later finds the queue
        // empty skips its wait, and one already waiting is woken here.
        synchronized (iQSync)
        {
            //
            // Wake it up so that it can exit.
            //
            iQSync.notify();
        }
    }

    private Application iApplication;
    private ApplicationEvent iQHead;
    private ApplicationEvent iQTail;
    private Object iQSync;
    private boolean iRun;
}
