/*
 * Links the AMS to native event handling: start creates a named MIDEventServer, passes its handle
 * to native _start and keeps the returned handle, which shutdown later releases. Raw internal mail
 * is parsed by InternalMail and handed to the AMS; the other callbacks do nothing.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.midp.util.AsyncExecutor;

final class AMSExecutor extends AsyncExecutor {
    private AMS iAMS;
    private MIDEventServer iEventServer;
    private int iHandle;

    AMSExecutor(AMS aAMS) {
        iAMS = aAMS;
    }

    int getHandle() {
        return iHandle;
    }

    void start(int aMIDletSuiteId, int aMIDletSuiteIncarnation) {
        // The name joins suite id and incarnation; suite 5, incarnation 2 gives MIDEventServer5.2.
        iEventServer = new MIDEventServer("MIDEventServer" + aMIDletSuiteId + '.' + aMIDletSuiteIncarnation);
        iHandle = _start(iEventServer.getHandle(), aMIDletSuiteId, aMIDletSuiteIncarnation);
        // A zero handle means native start failed; shutdown also treats zero as not started.
        if (iHandle == 0) {
            throw new RuntimeException();
        }
    }

    void shutdown() {
        if (iHandle != 0) {
            _shutdown(iHandle);
        }
    }

    void message(int aSubscriptionId, int aType, byte[] aMessage) {
    }

    void systemAMSEvent(int aEvent, int aId) {
    }

    void systemAMSRequest(int aRequest, int aId, int aArg) {
    }

    void internalMail(byte[] aRawMessage) {
        InternalMail mail = new InternalMail();
        iAMS.internalMail(mail.read(aRawMessage));
    }

    private native int _start(int aEventServerHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation);

    private native void _shutdown(int aHandle);
}
