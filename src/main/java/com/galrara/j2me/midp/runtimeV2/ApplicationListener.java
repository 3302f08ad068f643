package com.galrara.j2me.midp.runtimeV2;

/**
 * Implemented by an object in order to be notified of state changes (e.g. started,
 * paused, resumed, etc) on a given Application object.
 */
public interface ApplicationListener {
    
    /**
     * Notifies the implementing object that the given Application has started.
     * @param aApplication the Application that changed state.
     */
    void started(Application aApplication);
    
    /**
     * Notifies the implementing object that the given Application has paused.
     * @param aApplication the Application that changed state.
     */
    void paused(Application aApplication);
    
    /**
     * Notifies the implementing object that the given Application has resumed.
     * @param aApplication the Application that changed state.
     */
    void resumed(Application aApplication);
    
    /**
     * Notifies the implementing object that the given Application has stopped.
     * @param aApplication the Application that changed state.
     */
    void stopped(Application aApplication);
    
    /**
     * Notifies the implementing object that the given Application has timed-out during a
     * state-transition.
     * @param aApplication the Application that changed state.
     */
    void timedOut(Application aApplication);
    
    /**
     * Notifies the implementing object that the given Application has raised an uncaught
     * exception.
     * @param aApplication the Application that changed state.
     * @param aThrowable a Throwable object representing the uncaught exception.
     */
    void uncaughtException(Application aApplication, Throwable aThrowable);
}
