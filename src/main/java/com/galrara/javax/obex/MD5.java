package com.galrara.javax.obex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest used by OBEX authentication, computed by the platform.
 */
final class MD5 {

    private MD5() {
    }

    /**
     * @return the 16 byte MD5 digest of aBytes
     */
    static byte[] digest(final byte[] aBytes) {
        try {
            // A new digest per call means no state is shared between calls.
            return MessageDigest.getInstance("MD5").digest(aBytes);
        } catch (final NoSuchAlgorithmException e) {
            // A missing MD5 becomes an unchecked exception, so callers need declare nothing.
            throw new RuntimeException(e.toString());
        }
    }
}
