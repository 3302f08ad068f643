package com.galrara.j2me.midp.runtimeV2;

/**
 * Describes a task to be executed in a MIDlet, i.e. call MIDlet.startApp().
 */
public abstract class ApplicationTask
{
    /**
     * Returns the timeout value, in milliseconds.
     */
    public long getTimeout()
    {
        return iTimeout;
    }

    /**
     * Create an ApplicationTask
     *
     * @param aTimeout a timeout, in milliseconds
     */
    protected ApplicationTask(long aTimeout)
    {
        iTimeout = aTimeout;
    }

    /**
     * Create an ApplicationTask with a default timeout
     */
    protected ApplicationTask()
    {
        // Uses 30000 milliseconds, that is 30 seconds.
        this(DEFAULT_TIMEOUT);
    }

    /**
     * Subclass should implement the MIDlet interactions in run()
     *
     * @param aApplication
     */
    public abstract void run(Application aApplication);

    protected long iTimeout;

    private static final long DEFAULT_TIMEOUT = 30L * 1000L;
}
