package com.galrara.midp.io.protocol.ssl;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.gcf.common.SecurityInfoImpl;
import com.galrara.midp.io.protocol.socket.SocketConnectionImpl;

import java.io.IOException;

import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

/**
 * Implementation of SecureConnection.
 */
public final class SecureConnectionImpl extends SocketConnectionImpl
    implements SecureConnection {

    // Certificate error constants
    private static final int SSL_ERROR_BASE = -7400;
    /**
     * Worked value: -7400 - 100 - 45 = -7545.
     */
    private static final int SSL_ALERT_BASE = 100;
    private static final int KErrSSLAlertCertificateExpired 
	= SSL_ERROR_BASE - SSL_ALERT_BASE - 45;

    /**
     * Worked value: -7400 - 100 - 46 = -7546.
     */
    private static final int KErrSSLAlertCertificateUnknown 
	= SSL_ERROR_BASE - SSL_ALERT_BASE - 46;

    /**
     * Worked value: -7400 - 100 - 48 = -7548.
     */
    private static final int KErrSSLAlertUnknownCA
	= SSL_ERROR_BASE - SSL_ALERT_BASE - 48;
    
    /**
     * Worked value: -7400 - 100 = -7500, the top of the certificate error range.
     */
    private static final int SSL_ERROR_RANGE_START
	= SSL_ERROR_BASE - SSL_ALERT_BASE;

    /**
     * Worked value: -7400 - 200 = -7600, the bottom of the range, inclusive.
     */
    private static final int SSL_ERROR_RANGE_END
	= SSL_ERROR_BASE - 200;

    static {
        // load the native networking library
        VmPort.getInstance().System_loadLibrary("j9_23_net");
    }
    
    /** Cached security information of the connection */
    private SecurityInfo iSecurityInfo;

    /**
     * Constructor.
     * @param aSession Reference of the ConnectionSession
     * @param aUri URI for this connection
     * @param aMode reference of the connection
     * @exception IOException Call super class
     */
    public SecureConnectionImpl(ConnectionSession aSession, URI aUri, int aMode) 
        throws IOException {
        super(aSession, aUri, aMode);
    }

    /**
     * The function that gets the the security information of the connection. 
     * Create instance of SecurityInformation object. 
     * @return Reference of the SecurityInfo object
     * @exception IOException 
     */
    public SecurityInfo getSecurityInfo() throws IOException {
        
        // The native handle is read under the close lock and after ensureOpen(); the
        // SecurityInfoImpl is built only on the first call and reused afterwards.
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();
            if (iSecurityInfo == null) {
                int mSecureConnectionInfo = 
                    _getMSecureConnectionInfo(iNativePeerHandle);
                iSecurityInfo = new SecurityInfoImpl(mSecureConnectionInfo);
            }
        }
        return iSecurityInfo;
    }

    /**
     * Check the error code and throw a CertificateException
     * for SSL errors, otherwise delegate to the base class.
     *
     * @param aError error code returned from open
     * @return int based on the open()
     */
    public int checkError(int aError) throws IOException {

	// Codes are negative, so this reads as -7600 <= aError <= -7500; for example -7545 matches and
	// -7400 does not.
	if (aError <= SSL_ERROR_RANGE_START 
	               && aError >= SSL_ERROR_RANGE_END) {

	    Certificate cert = null;

	    // catch-all for a case if the cert retrieval fails
	    try {
		// Any failure here, including one from getSecurityInfo() itself, is swallowed, so the
		// CertificateException is still thrown, with a null certificate.
		cert = getSecurityInfo().getServerCertificate();
	    } 
	    catch (Throwable ex) {}

	    byte certError = 0;
	    switch(aError) {
		    
	    case KErrSSLAlertCertificateExpired:
		certError = CertificateException.EXPIRED;
		break;
	
	    case KErrSSLAlertUnknownCA:
	    case KErrSSLAlertCertificateUnknown:
		certError = CertificateException.UNRECOGNIZED_ISSUER;
		break;

	    // Any other code in the range, such as -7550, becomes VERIFICATION_FAILED.
	    default:
		certError = CertificateException.VERIFICATION_FAILED;
	    }

	    // In-range codes always end in this throw and never return a value.
	    throw new CertificateException(cert, certError);
	}

        // Codes outside -7600..-7500 are handled by the base class.
        return super.checkError(aError);
    }    

    /**
     * Cleans up the native peer of this connection.
     */
    public void cleanup() {
        // A handle of zero or less is skipped, so nothing native is released for it.
        if (iNativePeerHandle > 0) {
            _cleanup(iNativePeerHandle);
        }
    }

    private native void _cleanup(int aHandle);

    /**
     * The returned int is handed straight to SecurityInfoImpl.
     */
    private native int _getMSecureConnectionInfo(int aHandle);

}
