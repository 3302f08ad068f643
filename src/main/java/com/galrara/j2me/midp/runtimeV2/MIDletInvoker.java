package com.galrara.j2me.midp.runtimeV2;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDletInvoker provides a mechanism to start, pause and destroy MIDlet 
 * instances using startApp(), pauseApp() and destroyApp().
 */
public abstract class MIDletInvoker
{
    /**
     * Null until a subclass calls setInvoker. The last call replaces any earlier invoker.
     */
    private static MIDletInvoker sInvokerInstance;    

    static MIDletInvoker getMIDletInvoker()
    {
        return sInvokerInstance;
    }

    protected static void setInvoker(MIDletInvoker aInvoker)
    {
        sInvokerInstance = aInvoker;
    }

    /**
     * Render this MIDlet active by calling startApp() on it.
     */
    public abstract void invokeStartApp(MIDlet aMIDlet)
       throws MIDletStateChangeException;

    /**
     * Make this MIDlet inactive by calling pauseApp() on it.
     */
    public abstract void invokePauseApp(MIDlet aMIDlet)
       throws MIDletStateChangeException;

    /**
     * Destroy this MIDlet calling destroyApp() on it.
     */
    public abstract void invokeDestroyApp(MIDlet aMIDlet, boolean aUnconditional)
       throws MIDletStateChangeException;
}
