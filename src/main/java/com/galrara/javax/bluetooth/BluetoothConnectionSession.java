/*
 * Single shared session through which Bluetooth code reaches native services, and the place where
 * native error codes are turned into Java exceptions. getSession() creates the one instance
 * lazily. isEncrypted() and getConnection() parse a hexadecimal device address and pass it to
 * native code along with the session handle. checkError() is static and is also called from
 * BluetoothConnectionNotifier.checkError().
 */
package com.galrara.javax.bluetooth;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.ServiceRegistrationException;

public final class BluetoothConnectionSession extends ConnectionSessionBase
{
    public static final String LOCALHOST = "localhost";
    
    public static final int HEX_RADIX = 16;

    /**
     * Package-visible so that BluetoothConnectionNotifier can map this code to
     * IllegalArgumentException during service updates.
     */
    static final int KErrSdpServerRejectedRequest = -6406;

    private static final int EPageTimedOut = -6004;
    private static final int EAuthenticationFailure = -6005;
    private static final int ERemoteHostTimeout = -6016;
    private static final int EPairingNotAllowed = -6024;

    private static final int KErrHCILinkDisconnection = -6305;
    private static final int KErrL2CAPAccessRequestDenied = -6311;
    private static final int KErrL2CAPRequestTimeout = -6312;

    /**
     * Loads the native library before any native method of this class can run.
     */
    static
    {
        VmPort.getInstance().System_loadLibrary("j9_23_bluetooth_obex");
    }

    private static BluetoothConnectionSession sSession;

    private BluetoothConnectionSession()
    {
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one session.
     */
    public static synchronized BluetoothConnectionSession getSession()
    {
        if (sSession == null)
        {
            sSession = new BluetoothConnectionSession();
        }
        return sSession;
    }

    protected native int _createPeer(int aServerHandle,
            int aInternalId, int aPeerId);

    public boolean isEncrypted(String aDeviceAddress)
    {
        // Addresses are hexadecimal strings, e.g. "0A1B" parses to 2587; a string that is not hex
        // makes Long.parseLong throw NumberFormatException.
        long deviceAddress = Long.parseLong(aDeviceAddress, HEX_RADIX);
        return _isEncrypted(iNativeSessionHandle, deviceAddress);
    }

    private native boolean _isEncrypted(int handle, long deviceAddress);

    public BluetoothConnection getConnection(String aDeviceAddress)
    {
        // Parsed the same way as in isEncrypted(); the returned connection comes straight from
        // native code.
        long deviceAddress = Long.parseLong(aDeviceAddress, HEX_RADIX);
        return _getConnection(iNativeSessionHandle, deviceAddress);
    }

    private native BluetoothConnection _getConnection(int handle,
            long deviceAddress);

    /**
     * Check error code, and throw IOException if required
     * @param aError error code, as returned by native methods
     * @return the error code
     * @throws IOException if exception required
     */
    static public int checkError(int aError) throws IOException
    {
        if (aError < 0)
        {
            NativeError.checkExplicitOnly(aError);

            // Zero marks an unmatched code. The JSR-82 reason constants used below are all
            // nonzero, so any match leads to an exception.
            int exceptionErrorCode = 0;
            // Groups native codes by the JSR-82 reason given to the caller: timeouts, security
            // refusals, link failures, resource shortages and unsupported parameters.
            switch (aError)
            {
                case KErrL2CAPRequestTimeout:
                case EPageTimedOut:
                case ERemoteHostTimeout:
                {
                    exceptionErrorCode = BluetoothConnectionException.TIMEOUT;
                    break;
                }
                case KErrL2CAPAccessRequestDenied:
                case EPairingNotAllowed:
                case EAuthenticationFailure:
                case -28: // KErrBadName
                {
                    exceptionErrorCode = BluetoothConnectionException.SECURITY_BLOCK;
                    break;
                }
                case KErrHCILinkDisconnection:
                case -29: // KErrCommsLineFail
                {
                    exceptionErrorCode = BluetoothConnectionException.FAILED_NOINFO;
                    break;
                }
                case -44: // KErrHardwareNotAvailable
                case -11: // KErrAlreadyExists
                {
                    exceptionErrorCode = BluetoothConnectionException.NO_RESOURCES;
                    break;
                }
                case -5: // KErrNotSupported
                {
                    exceptionErrorCode = BluetoothConnectionException.UNACCEPTABLE_PARAMS;
                    break;
                }
                // A rejected SDP request is a registration problem rather than a connection
                // failure, so it raises ServiceRegistrationException, which is still an
                // IOException for callers.
                case KErrSdpServerRejectedRequest:
                {
                    throw new ServiceRegistrationException(NativeError
                            .errorMessage(aError));
                }
            }
            // Negative codes that reach this point without a match return without an exception, as
            // do non-negative values.
            if (exceptionErrorCode != 0)
            {
                String errorMsg = NativeError.errorMessage(aError);
                throw new BluetoothConnectionException(exceptionErrorCode,
                        errorMsg);
            }
        }
        return aError;
    }

}
