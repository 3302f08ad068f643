package com.galrara.gcf.common;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.io.SecurityInfo;
import javax.microedition.pki.Certificate;

/**
 * The security information of a secure connection, read from the native record that
 * SecureConnectionImpl gets for it.
 */
public final class SecurityInfoImpl implements SecurityInfo {

    static {
        // Loaded before any native method of this class is called.
        VmPort.getInstance().System_loadLibrary("j9_23_net");
    }

    // Indexes of the session fields
    private static final int PROTOCOL_NAME = 0;
    private static final int PROTOCOL_VERSION = 1;
    private static final int CIPHER_SUITE = 2;

    private final String[] iSession;
    private final Certificate iCertificate;

    /**
     * @param aInfo handle of the native record, or a negative error code
     */
    public SecurityInfoImpl(int aInfo) throws IOException {
        // A negative code throws IOException before any native read of the record.
        NativeError.checkIO(aInfo);
        iSession = _getSession(aInfo);
        String[] certificate = _getCertificate(aInfo);
        // getServerCertificate returns null when the server gave no certificate.
        iCertificate = certificate != null ? new ServerCertificate(certificate) : null;
    }

    public Certificate getServerCertificate() {
        return iCertificate;
    }

    public String getProtocolVersion() {
        return iSession[PROTOCOL_VERSION];
    }

    public String getProtocolName() {
        return iSession[PROTOCOL_NAME];
    }

    public String getCipherSuite() {
        return iSession[CIPHER_SUITE];
    }

    /**
     * @return the protocol name, version and cipher suite; each is null when the handshake
     *         did not end
     */
    private static native String[] _getSession(int aInfo);

    /**
     * @return the server certificate's subject, issuer, type, version, signature algorithm,
     *         serial number, and the first and last milliseconds of its validity; null when
     *         the server gave none
     */
    private static native String[] _getCertificate(int aInfo);

    /**
     * The certificate that the server presented.
     */
    private static final class ServerCertificate implements Certificate {
        /**
         * Indexes follow _getCertificate's order: 0 is the subject through 7, the last millisecond
         * of validity.
         */
        private final String[] iFields;

        ServerCertificate(String[] aFields) {
            iFields = aFields;
        }

        public String getSubject() {
            return iFields[0];
        }

        public String getIssuer() {
            return iFields[1];
        }

        public String getType() {
            return iFields[2];
        }

        public String getVersion() {
            return iFields[3];
        }

        public String getSigAlgName() {
            return iFields[4];
        }

        public String getSerialNumber() {
            return iFields[5];
        }

        public long getNotBefore() {
            // Decimal strings of milliseconds; a non-numeric field throws NumberFormatException.
            return Long.parseLong(iFields[6]);
        }

        public long getNotAfter() {
            return Long.parseLong(iFields[7]);
        }
    }
}
