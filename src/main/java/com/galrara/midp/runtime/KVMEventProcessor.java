package com.galrara.midp.runtime;

/**
 * A thread that dispatches native callbacks.
 * Two processors are started when the class is loaded.
 */
public class KVMEventProcessor extends com.galrara.lcdjava.lang.ThreadProxy {

    /**
     * Numbers are assigned without a lock; instances are created only inside the synchronized
     * startProcessing.
     */
    private static int sNextNumber = 0;
    /**
     * The first processor gets 0 and the second 1; the number is passed to dispatchCallbacks.
     */
    private int iNumber = sNextNumber++;

    /**
     * Creates a processor thread.
     */
    private KVMEventProcessor() {
	super(null, "KVMEventProcessor");

    }

    public void run() {

	com.galrara.lcdjava.lang.SystemExtensions.dispatchCallbacks(iNumber);
    }

    /**
     * The main event processor.   
     */
    private static KVMEventProcessor sEventProcessor;

    /**
     * The notification processor
     */
    private static KVMEventProcessor sNotifyProcessor;

    /**
     * Start all processors.
     */
    private static synchronized void startProcessing() {

	// This check makes the pair start only once, even if startProcessing is reached again.
	if (sEventProcessor == null) {
	    sEventProcessor = new KVMEventProcessor();
	    sEventProcessor.start();

	    sNotifyProcessor = new KVMEventProcessor();
	    sNotifyProcessor.start();
	}
    }

    static {

        // Loading this class starts both threads.
        startProcessing();    	
    }
}
