package com.galrara.gcf;

import com.nokia.mj.impl.vmport.Finalizer;
import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * GCF's endpoint for integration with native.
 * Contains Descriptor for usage in native as well as methods to communicate
 * to native.
 */
public abstract class ConnectionEndPoint implements Connection {

    static {
        VmPort.getInstance().System_loadLibrary("j9_23_gcf");
    }

    /**
     * Connection was closed exception message
     */
    protected static final String CLOSED_MSG = "Is closed";

    /**
     * Initial state, not opened yet
     */
    protected static final int INITIAL = 0;

    /**
     * Corrsponds with connection being open state
     */
    protected static final int OPEN = 1;

    /**
     * Connection being closed state
     */
    protected static final int CLOSED = 2;

    /**
     * Signal that an error occurred
     */
    protected static final int ERROR = 3;

    /**
     * Close was called but an async operation was pending
     */
    protected static final int PENDING_CLOSED = 4;

    /**
     * End of File reached value
     */
    protected static final int EOF = -1;

    private static final int REMOTE_ADDRESS = 0;
    private static final int LOCAL_ADDRESS = 1;

    private static final int GET_REMOTE_PORT = 100;
    private static final int GET_LOCAL_PORT = 101;

    /**
     * Handle of the ConnectionSession in use
     */
    protected final ConnectionSession iSession;

    /**
     * handle to this ConnectionEndPoint in native
     */
    protected final int iNativePeerHandle;

    /**
     * Access mode for connection
     */
    protected final int iMode;

    /**
     * Either INITIAL, OPEN, CLOSED or ERROR
     */
    protected int iState;

    /**
     * Status of the last native open, close or set value operation
     */
    protected int iStatus;

    /**
     * Blocks during a read/receive operation
     */
    protected final BlockingOperation iReadOperation;

    /**
     * Blocks during a write/send operation
     */
    protected final BlockingOperation iWriteOperation;

    /**
     * Blocks during a close/open/what ever operation
     */
    protected final BlockingOperation iCloseOperation;

    /**
     * Blocks during a set value operation
     */
    protected final BlockingOperation iSetValueOperation;

    private com.nokia.mj.impl.vmport.Finalizer fin;

    protected ConnectionEndPoint(ConnectionSession aSession, URI aUri, int aMode)
            throws IOException {
        com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
        // fin starts out null in the constructor, so a new Finalizer is always created here. Its
        // finalize runs registeredFinalize to release the native peer.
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

        iSession = aSession;
        iMode = aMode;

        iState = INITIAL;

        iReadOperation = new BlockingOperation();
        iWriteOperation = new BlockingOperation();
        iCloseOperation = new BlockingOperation();
        iSetValueOperation = new BlockingOperation();

        // This is done last; if createConnection throws, no native handle is stored, while the
        // finalizer is already registered.
        iNativePeerHandle = iSession.createConnection(this, aUri);
    }

    /**
     * This interface is used internally by subclasses to
     * set connection into open state
     */
    public void open() throws IOException {
        if (iState != INITIAL) {
            throw new IOException("Bad state current: " + iState);
        }

        // The state is set to OPEN before the native call, so a second open fails even if this one
        // errors.
        iState = OPEN;

        // sent native message and wait for reply
        synchronized (iCloseOperation) {
            iStatus = _open(iNativePeerHandle);
            switch (iStatus) {
                case OPEN:
                    break;
                // Integer.MAX_VALUE from native means the operation is asynchronous, and
                // completion arrives through actionCompleteCallback. A result of 0 is success; any
                // other result falls through to default.
                case Integer.MAX_VALUE:
                    iCloseOperation.waitForCompletion();
                    iStatus = iCloseOperation.getResult();
                    if (iStatus == 0) {
                        break;
                    }
                default:
                    iState = ERROR;
                    // A negative status throws here. A positive status other than OPEN leaves the
                    // state as ERROR without throwing.
                    checkError(iStatus);
                    break;
            }
        }
    }

    private native int _open(int aNativePeerHandle);

    public void close() throws IOException {
        // The outer lock is the same one taken by ensureOpen and the getters, so those calls
        // cannot interleave with the change of state.
        synchronized (iCloseOperation.getLock()) {
            synchronized (iCloseOperation) {
                // This makes close idempotent: the second and later calls are no-ops.
                if (iState != CLOSED) {
                    iState = CLOSED;

                    // wait for completion if native reports the close as pending
                    iStatus = _close(iNativePeerHandle);
                    if (iStatus == Integer.MAX_VALUE) {
                        iCloseOperation.waitForCompletion();
                    }
                }
            }
        }
    }

    public void registeredFinalize() {
        // Clearing fin guards against running twice, so the native peer is disposed at most once.
        if (fin == null) {
            return;
        }
        fin = null;

        if (iNativePeerHandle != 0) {
            // native must close all sockets
            try {
                // close must run before _dispose so that native releases sockets before the peer
                // is freed.
                close();
            } catch (IOException e) {
                // discard exception
            }

            // native must dispose all peer
            _dispose(iNativePeerHandle);
        }
    }

    private native int _close(int aNativePeerHandle);

    protected final native void _dispose(int aNativePeerHandle);

    private void actionCompleteCallback(int aStatus) {
        iCloseOperation.notifyCompleted(aStatus);
    }

    private void setValueCompleteCallback(int aStatus) {
        iSetValueOperation.notifyCompleted(aStatus);
    }

    protected void readCompleteCallback(int aStatus) {
        iReadOperation.notifyCompleted(aStatus);
    }

    private void writeCompleteCallback(int aStatus) {
        iWriteOperation.notifyCompleted(aStatus);
    }

    /**
     * Check if connection/stream already closed.
     */
    public final void ensureOpen() throws IOException {
        synchronized (iCloseOperation.getLock()) {
            if (iState == CLOSED) {
                throw new IOException(CLOSED_MSG);
            }
        }
    }

    /**
     * check if the mode is supported for this action
     *
     * @param aAction to check
     */
    protected final void checkMode(int aAction) throws IOException {
        if ((iMode & aAction) == 0) {
            throw new IOException("Bad action for access mode");
        }
    }

    /**
     * Get specified integer value
     *
     * @param aValueID identification of the value
     */
    public final int getIntValue(int aValueID) throws IOException {

        int result = 0;
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();

            result = _getIntValue(iNativePeerHandle, aValueID);
        }
        // Errors are checked outside the lock. A negative value from native becomes an exception;
        // any other value is returned as is.
        checkError(result);

        return result;
    }

    private native int _getIntValue(int aNativePeerHandle, int aValueID);
    /**
     * Set the specified integer value
     *
     * @param aValueID identification of the value
     */
    public final void setValue(int aValueID, int aValue) throws IOException {

        int status = 0;
        synchronized (iSetValueOperation.getLock()) {
            synchronized (iSetValueOperation) {
                synchronized (iCloseOperation.getLock()) {
                    ensureOpen();
                    status = _setValue(iNativePeerHandle, aValueID, aValue);
                }
                // MAX_VALUE is positive, so checkError passes it, and it then means the caller
                // must wait for setValueCompleteCallback.
                checkError(status);
                if (status == Integer.MAX_VALUE) {
                    iSetValueOperation.waitForCompletion();
                    iStatus = iSetValueOperation.getResult();
                    checkError(iStatus);
                }
            }
        }
    }

    private native int _setValue(int aNativePeerHandle, int aValueID, int aValue);

    /**
     * Get remote address.
     *
     * @return remote address
     */
    public final String getAddress() throws IOException {

        String result = null;
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();
            result = _getAddress(iNativePeerHandle, REMOTE_ADDRESS);
        }
        result = (String) NativeError.checkOOM(result);

        return result;
    }

    /**
     * Get local address.
     *
     * @return local address
     */
    public final String getLocalAddress() throws IOException {

        String result = null;
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();
            result = _getAddress(iNativePeerHandle, LOCAL_ADDRESS);
        }
        result = (String) NativeError.checkOOM(result);

        return result;
    }

    private native String _getAddress(int aNativePeerHandle, int aAddrType);

    /**
     * Gets the remote port.
     *
     * @return the port.
     */
    public final int getPort() throws IOException {
        return getIntValue(GET_REMOTE_PORT);
    }

    /**
     * Gets the local port.
     *
     * @return the port.
     */
    public final int getLocalPort() throws IOException {
        return getIntValue(GET_LOCAL_PORT);
    }

    /**
     * Check if an error was return by native.
     * Throws appropriate Exception if required.
     */
    public int checkError(int aError) throws IOException {
        if (aError < 0) {
            // -3: interrupted, -5: connection not found
            if (aError == -3) {
                throw new InterruptedIOException();
            } else if (aError == -5) {
                throw new ConnectionNotFoundException();
            } else {
                NativeError.checkIO(aError);
            }
        }
        return aError;
    }
}
