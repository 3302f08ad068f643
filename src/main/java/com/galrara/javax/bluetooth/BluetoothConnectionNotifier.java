package com.galrara.javax.bluetooth;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ServerConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;

/**
 * Base class for all {@link BluetoothConnection} notifiers
 */
public abstract class BluetoothConnectionNotifier extends
        ServerConnectionEndPoint
{
    public static final int SERVICE_RECORD_HANDLE = 1;
    /**
     * Key of the Symbian UID value.
     */
    private static final int SYMBIAN_UID = 0x02;

    protected final URI iUri;
    protected final int iSymbianUID;
    private ServiceRecord iRecord;
    private int iServiceUpdateStatus;
    protected final BlockingOperation iServiceUpdateOperation;

    /**
     * Loads the native library before any native method of this class can be called.
     */
    static
    {
        VmPort.getInstance().System_loadLibrary("j9_23_bluetooth_obex");
    }

    protected BluetoothConnectionNotifier(URI aUri, int aMode)
            throws IOException
    {
        super(BluetoothConnectionSession.getSession(), aUri, aMode);
        // Reads the UID through the end point that the superclass constructor has just set up.
        iSymbianUID = getIntValue(BluetoothConnectionNotifier.SYMBIAN_UID);
        iUri = aUri;
        iServiceUpdateOperation = new BlockingOperation();
    }

    /**
     * Returns the service record associated with this Bluetooth connection.
     * 
     * @return     the service record
     * @exception  IllegalArgumentException if the notifier is closed
     * 
     */
    public final ServiceRecord getRecord()
    {
        synchronized (iCloseOperation.getLock())
        {
            // States 0 and 1 are the open states. Any other state counts as closed.
            if (iState != INITIAL && iState != OPEN)
            {
                throw new IllegalArgumentException("Is closed");
            }
        }
        return iRecord;
    }

    /**
     * Sets the service record associated with this Bluetooth connection.
     * @param aRecord the service record associated with this Bluetooth connection.
     */
    public final void setRecord(ServiceRecord aRecord)
    {
        iRecord = aRecord;
    }
    
    public final void setDeviceServiceClasses(int serviceClasses)
    {
        _setDeviceServiceClasses(iNativePeerHandle, serviceClasses);
    }

    private native void _setDeviceServiceClasses(int handle, int serviceClasses);
    
    /**
     * Updates the service state in the SDP Server and waits for the
     * update to complete if it is processed asynchronously.
     * 
     * @exception IllegalArgumentException
     *                if the SDP Server rejected the request.
     * @exception ServiceRegistrationException
     *                if the notifier is closed or the service could not
     *                be updated
     */
    public final void updateServiceState() throws ServiceRegistrationException
    {
        // The outer lock serialises callers, so only one thread at a time waits on
        // iServiceUpdateOperation.
        synchronized (iServiceUpdateOperation.getLock())
        {
            int result = 0;
            synchronized (iServiceUpdateOperation)
            {
                // The state is checked and the native call made under the close lock, so a close
                // cannot come in between. Any other state leaves result at 0, so nothing happens.
                synchronized (iCloseOperation.getLock())
                {
                    // state 2 means closed
                    if (iState == CLOSED)
                    {
                        throw new ServiceRegistrationException("Is closed");
                    }
                    if (iState == OPEN || iState == INITIAL)
                    {
                        result = _updateServiceState(iNativePeerHandle);
                    }
                }
                // Negative results throw. Integer.MAX_VALUE passes this check and is handled
                // below.
                checkUpdateServiceError(result);
                // Integer.MAX_VALUE signals that the update completes asynchronously
                if (result == Integer.MAX_VALUE)
                {
                    iServiceUpdateOperation.waitForCompletion();
                    iServiceUpdateStatus = iServiceUpdateOperation.getResult();
                    checkUpdateServiceError(iServiceUpdateStatus);
                }
            }
        }
    }

    private native int _updateServiceState(int handle);

    /**
     * Completes the wait in updateServiceState with the native status.
     */
    private void serviceUpdatedCallback(int aStatus)
    {
        iServiceUpdateOperation.notifyCompleted(aStatus);
    }

    private int checkUpdateServiceError(final int aError)
            throws ServiceRegistrationException
    {
        // Out-of-memory is raised first. SDP rejection maps to IllegalArgumentException and any
        // other negative code to ServiceRegistrationException. Zero or positive values are
        // returned unchanged.
        if (aError < 0)
        {
            NativeError.checkOOMOnly(aError);
            String message = NativeError.errorMessage(aError);
            if (aError == BluetoothConnectionSession.KErrSdpServerRejectedRequest)
            {
                throw new IllegalArgumentException(message);
            }
            throw new ServiceRegistrationException(message);
        }
        return aError;
    }

    /**
     * Check error code, and throw exception if required.
     * 
     * @param aError error code, as normally returned by native methods
     * @return the error code
     * @throws IOException if exception required
     */
    public final int checkError(int aError) throws IOException
    {
        if (aError < 0)
        {
            // The Bluetooth-specific mapping runs first. Codes it leaves unmapped fall through to
            // the generic superclass mapping.
            BluetoothConnectionSession.checkError(aError);
            //  Propagate to super class
            super.checkError(aError);
        }
        return aError;
    }

}
