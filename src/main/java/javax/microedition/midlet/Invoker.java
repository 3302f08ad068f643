/*
 * Gives the runtime's MIDletInvoker a way to reach a MIDlet's protected startApp, pauseApp and
 * destroyApp, which only code in this package may call. MIDlet's static initializer calls install,
 * so the invoker is in place as soon as MIDlet is loaded.
 */
package javax.microedition.midlet;

import com.galrara.j2me.midp.runtimeV2.MIDletInvoker;

/**
 * Lets the runtime call the protected life-cycle methods of a MIDlet.
 */
final class Invoker extends MIDletInvoker {
    private Invoker() {
    }

    static void install() {
        setInvoker(new Invoker());
    }

    public void invokeStartApp(MIDlet aMIDlet) throws MIDletStateChangeException {
        aMIDlet.startApp();
    }

    public void invokePauseApp(MIDlet aMIDlet) {
        aMIDlet.pauseApp();
    }

    public void invokeDestroyApp(MIDlet aMIDlet, boolean aUnconditional)
            throws MIDletStateChangeException {
        aMIDlet.destroyApp(aUnconditional);
    }
}
