package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.midp.app.MIDPApplication;
import com.galrara.j2me.framework.service.midp.app.MIDPApplicationListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listener registry: framework listeners are wrapped once in adapters, tracked in
 * iAdaptedListeners, and kept in one Vector with the MIDP listeners.
 */
final class ApplicationListeners {
        
    private Hashtable          iAdaptedListeners;
    private Vector             iListeners;
    private Object             iSync;        
    private boolean            iHaveListeners;
       
    
    // Adds the given ApplicationListener to this object's list
    void addListener(com.galrara.j2me.framework.service.app.ApplicationListener aListener) {
        synchronized (iSync) {
            
            // A duplicate framework listener is ignored, because its adapter is already
            // registered.
            if (iAdaptedListeners.get(aListener) == null) {
                ApplicationListenerAdapter adapter = new ApplicationListenerAdapter(aListener);
                iAdaptedListeners.put(aListener, adapter);
                // iHaveListeners is not set here, unlike in the MIDP overload.
                iListeners.addElement(adapter);
            }
        }
    }
    
    // Removes the given ApplicationListener from this object's list
    void removeListener(com.galrara.j2me.framework.service.app.ApplicationListener aListener) {
        
    }
    
    // Adds the given MIDPApplicationListener to this object's list
    void addListener(MIDPApplicationListener aListener) {
        synchronized (iSync) {
            if (!iListeners.contains(aListener)) {
                iListeners.addElement(aListener);
                iHaveListeners = true;
            }
        }
    }
    
    // Removes the given MIDPApplicationListener from this object's list
    void removeListener(MIDPApplicationListener aListener) {
        synchronized (iSync) {
            iListeners.removeElement(aListener);
            iHaveListeners = iListeners.size() > 0;
        }
    }
    
    // Delivers notification that the given Application has started
    void notifyStarted(Application aApplication) { 
        
        // The notify loops read the Vector without iSync, so a concurrent add or remove can affect
        // an iteration in progress.
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            try {
                MIDPApplicationListener listener = (MIDPApplicationListener) listeners.nextElement();
                // Each listener is called in its own try block, so one failing listener does not
                // stop the rest from being notified.
                listener.started(aApplication);
            } catch (Throwable th) { /* Ignored */ } 
        }
    }
    
    // Delivers notification that the given Application has stopped
    void notifyStopped(MIDPApplication aApplication) { 
        
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            try {
                MIDPApplicationListener listener = (MIDPApplicationListener) listeners.nextElement();
                listener.stopped(aApplication);
            } catch (Throwable th) { /* Ignored */ } 
        }
    }
    
    // Delivers notification that the given Application has disallowed auto-start
    void notifyAutoStartDisallowed(MIDPApplication aApplication) { 
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            try {
                MIDPApplicationListener listener = (MIDPApplicationListener) listeners.nextElement();
                // Auto-start refusal is delivered to listeners as stopped().
                listener.stopped(aApplication);
            } catch (Throwable th) { /* Ignored */ } 
        }
    }
    
    // Delivers notification that the given Application has disallowed start
    void startDisallowed(MIDPApplication aApplication) { 
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            try {
                MIDPApplicationListener listener = (MIDPApplicationListener) listeners.nextElement();
                // Start refusal is also delivered to listeners as stopped().
                listener.stopped(aApplication);
            } catch (Throwable th) { /* Ignored */ } 
        }
    }
    
    // Does not notify any event to the listeners
    void notify(Application aApplication, ApplicationEvent aEvent) {
        switch(aEvent.iEvent) {
        }
    }
        
   
    // Creates a new ApplicationListeners object
    ApplicationListeners() { 
        super();
        iAdaptedListeners = new Hashtable();
        iListeners        = new Vector();
        iSync             = new Object();
    }
}
