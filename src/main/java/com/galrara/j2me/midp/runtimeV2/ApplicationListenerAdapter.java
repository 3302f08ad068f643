/*
 * Lets a framework ApplicationListener sit in the same listener Vector as MIDP listeners. Only
 * stopped reaches the wrapped listener; the other callbacks do nothing. ApplicationListeners also
 * reports disallowed starts and auto-starts through stopped, so the wrapped listener hears those
 * as stops too.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.midp.app.MIDPApplication;
import com.galrara.j2me.framework.service.midp.app.MIDPApplicationListener;

/**
 * Adapts a framework ApplicationListener to a MIDPApplicationListener.
 */
final class ApplicationListenerAdapter implements MIDPApplicationListener {
    
    /**
     * Set once in the constructor; ApplicationListeners keys the adapter by this listener to avoid
     * wrapping it twice.
     */
    private com.galrara.j2me.framework.service.app.ApplicationListener iListener;


    ApplicationListenerAdapter(com.galrara.j2me.framework.service.app.ApplicationListener aListener) {
        iListener = aListener;
    }
    

    // 
    // Methods from MIDPApplicationListener
    //
    
    public void started(MIDPApplication aApplication) { }
    
    public void paused(MIDPApplication aApplication) { }
    
    public void resumed(MIDPApplication aApplication) { }
    
    public void stopped(MIDPApplication aApplication) {
        // A null wrapped listener would throw here, and ApplicationListeners catches and ignores
        // that.
        iListener.stopped(aApplication);
    }
    
    public void timedOut(MIDPApplication aApplication) {
        
    }
    
    public void uncaughtException(MIDPApplication aApplication, Throwable aThrowable) { }
    
    public void autoStartDisallowed(MIDPApplication aApplication){}
    
    public void startDisallowed(MIDPApplication aApplication) {}
}
