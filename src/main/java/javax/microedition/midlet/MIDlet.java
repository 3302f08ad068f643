/*
 * Base class of applications: its constructor binds each MIDlet to the Application that the AMS
 * service is building for that class name, and every final method forwards to that Application.
 * Loading the class installs Invoker first, so the runtime can call the protected life-cycle
 * methods of any subclass.
 */
package javax.microedition.midlet;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.midp.app.MIDPAMS;
import com.galrara.j2me.midp.runtimeV2.Application;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * A MIDP 2.0 application. Each MIDlet belongs to the Application that the runtime was
 * constructing when the MIDlet was made.
 */
public abstract class MIDlet {
    private static final String AMS_SERVICE = "com.galrara.j2me.framework.service.midp.app.MIDPAMS";

    static {
        // Runs once when the class loads, before any MIDlet is constructed.
        Invoker.install();
    }

    private final Application iApplication;

    /**
     * @throws SecurityException if the runtime is not constructing this MIDlet's application
     */
    protected MIDlet() {
        MIDPAMS ams = (MIDPAMS) Framework.getFramework().getService(AMS_SERVICE);
        // Keyed by the subclass's name, so the lookup uses the concrete MIDlet class, not MIDlet
        // itself.
        iApplication = (Application) ams.getApplicationUnderConstruction(getClass().getName());
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean aUnconditional) throws MIDletStateChangeException;

    public final void notifyDestroyed() {
        iApplication.stopped();
    }

    public final void notifyPaused() {
        iApplication.paused();
    }

    public final String getAppProperty(String aKey) {
        return iApplication.getAppProperty(aKey);
    }

    public final void resumeRequest() {
        iApplication.resume();
    }

    public final boolean platformRequest(String aURL) throws ConnectionNotFoundException {
        return iApplication.platformRequest(aURL);
    }

    public final int checkPermission(String aPermission) {
        return iApplication.checkPermission(aPermission);
    }
}
