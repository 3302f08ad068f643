/*
 * Keeps one shared session for the IP connections, made on the first getSession call; loading the
 * native library when the class initializes makes _createPeer callable.
 */
package com.galrara.gcf.net;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;

/**
 * The session of the IP connections: socket, serversocket, datagram and ssl.
 */
public final class InternetConnectionSession extends ConnectionSessionBase {

    static {
        VmPort.getInstance().System_loadLibrary("j9_23_net");
    }

    private static InternetConnectionSession sSession;

    private InternetConnectionSession() {
    }

    /**
     * Synchronized, so callers racing on first use all get the same instance.
     */
    public static synchronized InternetConnectionSession getSession() {
        if (sSession == null) {
            sSession = new InternetConnectionSession();
        }
        return sSession;
    }

    protected native int _createPeer(int aCommsServerHandle, int aMIDletSuiteID,
            int aSuiteIncarnation);
}
