/*
 * Builds DER-encoded DigestInfo structures by hand and reads them with DigestInfo. A well-formed
 * SHA-1 structure must yield its algorithm identifier and digest bytes. Five damaged variants of
 * it must each raise IOException.
 */
package com.galrara.j2me.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class DigestInfoTest {
    private static final byte[] SHA_1_ALGORITHM = {
        0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00 };

    /**
     * Builds the structure with one-byte short-form lengths, so the content must stay under 128
     * bytes. For SHA-1 that is 11 + 2 + 20 = 33 content bytes and 35 in all. The aTrailing bytes
     * are counted in the outer length but left as zeros after the digest.
     */
    private static byte[] digestInfo(byte[] aAlgorithm, byte[] aDigest, int aTrailing) {
        int length = aAlgorithm.length + 2 + aDigest.length + aTrailing;
        byte[] der = new byte[2 + length];
        der[0] = 0x30;
        der[1] = (byte) length;
        System.arraycopy(aAlgorithm, 0, der, 2, aAlgorithm.length);
        der[2 + aAlgorithm.length] = 0x04;
        der[3 + aAlgorithm.length] = (byte) aDigest.length;
        System.arraycopy(aDigest, 0, der, 4 + aAlgorithm.length, aDigest.length);
        return der;
    }

    @Test
    public void readsAnSha1DigestInfo() throws Exception {
        byte[] digest = new byte[20];
        for (int i = 0; i < digest.length; i++) {
            // Distinct byte values let the comparison catch a digest that is shifted or mixed up.
            digest[i] = (byte) (0xA0 + i);
        }
        DigestInfo info = new DigestInfo();
        info.read(digestInfo(SHA_1_ALGORITHM, digest, 0));
        assertEquals(OIDs.SHA_1, info.getDigestAlgorithm().getAlgorithm());
        assertEquals("1.3.14.3.2.26", info.getDigestAlgorithm().getAlgorithm().toString());
        assertArrayEquals(digest, info.getDigest());
    }

    @Test
    public void rejectsMalformedDer() {
        byte[] good = digestInfo(SHA_1_ALGORITHM, new byte[20], 0);
        // Drops the last digest byte while both length fields still claim it.
        byte[] truncated = new byte[good.length - 1];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        byte[] trailing = digestInfo(SHA_1_ALGORITHM, new byte[20], 1);
        byte[] wrongTag = good.clone();
        // 0x31 is the SET tag, standing where the SEQUENCE tag 0x30 belongs.
        wrongTag[0] = 0x31;
        byte[] indefinite = good.clone();
        // 0x80 is the indefinite-length form, which DER does not allow.
        indefinite[1] = (byte) 0x80;
        byte[] huge = good.clone();
        // Index 14 is the digest's length byte: 2 header bytes plus 11 algorithm bytes put the
        // 0x04 tag at 13. Writing 0x84 makes it long form with four length bytes, 7F FF FF FF, far
        // beyond the array.
        huge[14] = (byte) 0x84;
        huge[15] = 0x7F;
        huge[16] = huge[17] = huge[18] = (byte) 0xFF;
        byte[][] bad = { truncated, trailing, wrongTag, indefinite, huge };
        for (int i = 0; i < bad.length; i++) {
            try {
                new DigestInfo().read(bad[i]);
                // The index in the message names the case that was wrongly accepted.
                fail("case " + i);
            } catch (IOException expected) {
            }
        }
    }
}
