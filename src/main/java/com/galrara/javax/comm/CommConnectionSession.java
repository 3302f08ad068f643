package com.galrara.javax.comm;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;

import java.io.IOException;

/**
 * The session of the serial port connections.
 */
public final class CommConnectionSession extends ConnectionSessionBase {

    static {
        // The native library is loaded with the class, before any native method of the session can
        // run.
        VmPort.getInstance().System_loadLibrary("j9_23_comm");
    }

    private static final int KErrInUse = -14;

    private static CommConnectionSession sSession;

    private CommConnectionSession() {
    }

    /**
     * A lazily created session, one per class loader. It is synchronized so that racing callers
     * get the same instance.
     */
    public static synchronized CommConnectionSession getSession() {
        if (sSession == null) {
            sSession = new CommConnectionSession();
        }
        return sSession;
    }

    /**
     * Throws for the errors of a serial port; the end point maps the rest.
     */
    public static int checkError(int aError) throws IOException {
        // Only the in-use error is thrown here. Every other value, success included, is returned
        // unchanged.
        if (aError == KErrInUse) {
            throw new IOException("Port in use");
        }
        return aError;
    }

    protected native int _createPeer(int aCommsServerHandle, int aMIDletSuiteID,
            int aSuiteIncarnation);
}
