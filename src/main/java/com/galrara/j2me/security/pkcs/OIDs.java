/*
 * Shared object identifier constants; RSA_ENCRYPTION is built from PKCS_1 and the number 1, not
 * from an array of its own.
 */
package com.galrara.j2me.security.pkcs;

import com.galrara.j2me.util.osi.OID;

public final class OIDs {
    public static final OID PKCS_1 = new OID(new int[] {1, 2, 840, 113549, 1, 1}, 6);
    public static final OID RSA_ENCRYPTION = new OID(PKCS_1, 1);
    public static final OID SHA_1 = new OID(new int[] {1, 3, 14, 3, 2, 26}, 6);
}
