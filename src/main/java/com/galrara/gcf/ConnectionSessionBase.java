package com.galrara.gcf;

import com.nokia.mj.impl.vmport.Finalizer;
import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletInstance;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.util.NativeError;

import java.io.IOException;

public abstract class ConnectionSessionBase implements ConnectionSession {

    static {
        VmPort.getInstance().System_loadLibrary("j9_23_gcf");
    }

    /**
     * handle to the peer on the native side
     */
    protected final int iNativeSessionHandle;

    private com.nokia.mj.impl.vmport.Finalizer fin;

    protected ConnectionSessionBase() {
        com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
        // fin is always null at this point, so a Finalizer is always installed; it disposes the
        // native session.
        fin = (fin == null) ? new com.nokia.mj.impl.vmport.Finalizer() {
            public void finalize() {
                try {
                    super.finalize();
                    registeredFinalize();
                } catch (Throwable t) {
                    super.exceptionCaught(t);
                }
            }
        } : fin;

        int commsServerHandle = GCFConnector.getServerHandle();
        int midletSuiteId = MIDletSuiteAMS.getMIDletSuiteId();
        int midletSuiteIncarnation = MIDletSuiteAMS.getMIDletSuiteIncarnation();
        int handle =
                _createPeer(commsServerHandle, midletSuiteId, midletSuiteIncarnation);
        // NOTE: throw out of memory exception;
        iNativeSessionHandle = NativeError.checkOOM(handle);
    }


    public void registeredFinalize() {
        if (fin == null) {
            return;
        }
        fin = null;

        // Only positive handles are disposed.
        if (iNativeSessionHandle > 0) {
            _dispose(iNativeSessionHandle);
        }
    }

    private native void _dispose(int aSessionHandle);

    /**
     * Creates a peer connection on the native side
     *
     * @param aEndPoint   endpoint
     * @param aUri        uri
     * @return handle of the created connection
     */
    public int createConnection(ConnectionEndPoint aEndPoint, URI aUri)  throws IOException {
        MIDletInstance midlet = MIDletExecutor.getCurrentMIDlet();

        int uid = midlet.getMIDletUid();
        int handle = 
                _createConnection(iNativeSessionHandle, aEndPoint, aUri.toString(), uid);
        // A negative handle throws before it is returned, so ConnectionEndPoint never stores an
        // error code as its peer handle.
        aEndPoint.checkError(handle);

        return handle;
    }

    /**
     * Creates a session on the native side.
     * This function is called from the constructor.
     *
     * @param aCommsServerHandle  handle of the GCF Server 
     * @param aMIDletSuiteID      ID of the midlet suite
     * @param aSuiteIncarnation   incarnation of the midlet suite
     * @return handle of the peer
     */
    protected abstract int _createPeer(int aCommsServerHandle, int aMIDletSuiteID, 
            int aSuiteIncarnation);

    private native int _createConnection(int aSessionHandle, Object aEndPoint,
            String aUri, int midletUid);
}
