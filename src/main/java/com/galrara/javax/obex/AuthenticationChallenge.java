/*
 * Builds and reads an OBEX authentication challenge whose value is a run of tag-length-value
 * triplets. The encoding constructor writes the nonce, a one-byte options field and, when given,
 * the realm in UCS-2. The getters search the stored bytes with find, so a challenge read from the
 * wire is parsed only when asked. writeTag and find are shared with the response header.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Authentication challenge header (0x4D). Its bytes are tag-length-value triplets: tag 0x00 the
 * 16 byte nonce, tag 0x01 the options (bit 0: user ID required, bit 1: read only access), tag
 * 0x02 the realm, whose first byte is its character set (0 ASCII, 0xFF UCS-2).
 */
final class AuthenticationChallenge extends ByteSequenceHeader {

    private static final int NONCE_TAG = 0x00;

    private static final int OPTIONS_TAG = 0x01;

    private static final int REALM_TAG = 0x02;

    /**
     * A realm whose first byte is not this marker is read as one byte per character.
     */
    private static final int UCS2_CHARSET = 0xFF;

    AuthenticationChallenge() {
        super(AUTH_CHALLENGE_ID);
    }

    AuthenticationChallenge(final byte[] aNonce, final String aRealm,
            final boolean aUserId, final boolean aFullAccess) throws IOException {
        // encode builds the triplet bytes before the superclass constructor stores them.
        super(AUTH_CHALLENGE_ID, encode(aNonce, aRealm, aUserId, aFullAccess));
    }

    byte[] getNonce() {
        return find(iBytes, NONCE_TAG);
    }

    String getRealm() {
        final byte[] realm = find(iBytes, REALM_TAG);
        if (realm == null || realm.length == 0) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        // UCS-2 pairs are big-endian after the charset byte, and a trailing odd byte is dropped:
        // FF 00 41 00 42 gives "AB".
        if ((realm[0] & 0xFF) == UCS2_CHARSET) {
            for (int i = 1; i + 1 < realm.length; i += 2) {
                buffer.append((char) (((realm[i] & 0xFF) << 8) | (realm[i + 1] & 0xFF)));
            }
        } else {
            // Each byte after the charset byte becomes the char of the same value, 0 to 255.
            for (int i = 1; i < realm.length; i++) {
                buffer.append((char) (realm[i] & 0xFF));
            }
        }
        return buffer.toString();
    }

    boolean isUserIdRequired() {
        return (options() & 0x01) != 0;
    }

    boolean isFullAccess() {
        // Full access means the read-only bit is clear, so a challenge with no options triplet
        // counts as full access.
        return (options() & 0x02) == 0;
    }

    private int options() {
        final byte[] options = find(iBytes, OPTIONS_TAG);
        // options[0] is a signed byte, but callers test only bits 0 and 1, so its sign does not
        // matter.
        return (options == null || options.length == 0) ? 0 : options[0];
    }

    private static byte[] encode(final byte[] aNonce, final String aRealm,
            final boolean aUserId, final boolean aFullAccess) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        writeTag(out, NONCE_TAG, aNonce);
        // Example: a required user ID without full access gives 0x01 | 0x02 = 0x03.
        writeTag(out, OPTIONS_TAG, new byte[] {(byte) ((aUserId ? 0x01 : 0) | (aFullAccess ? 0 : 0x02))});
        if (aRealm != null) {
            final int length = aRealm.length();
            // The realm is always sent as UCS-2, one charset byte plus two per char: "AB" becomes
            // FF 00 41 00 42.
            final byte[] realm = new byte[1 + 2 * length];
            realm[0] = (byte) UCS2_CHARSET;
            for (int i = 0; i < length; i++) {
                realm[1 + 2 * i] = (byte) (aRealm.charAt(i) >> 8);
                realm[2 + 2 * i] = (byte) aRealm.charAt(i);
            }
            writeTag(out, REALM_TAG, realm);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one triplet; a null value writes nothing.
     */
    static void writeTag(final DataOutputStream aOutput, final int aTag,
            final byte[] aValue) throws IOException {
        if (aValue != null) {
            aOutput.writeByte(aTag);
            // The length takes a single byte ahead of the value.
            aOutput.writeByte(aValue.length);
            aOutput.write(aValue);
        }
    }

    /**
     * @return the value of the first triplet with tag aTag, or null if there is none
     */
    static byte[] find(final byte[] aTriplets, final int aTag) {
        int i = 0;
        // Each step needs two bytes for tag and length, and a triplet whose length runs past the
        // end stops the search, so truncated bytes give null instead of an exception.
        while (aTriplets != null && i + 2 <= aTriplets.length) {
            final int length = aTriplets[i + 1] & 0xFF;
            if (i + 2 + length > aTriplets.length) {
                break;
            }
            if ((aTriplets[i] & 0xFF) == aTag) {
                final byte[] value = new byte[length];
                System.arraycopy(aTriplets, i + 2, value, 0, length);
                return value;
            }
            // With 00 02 AA BB 01 01 03 and tag 1, the first triplet is skipped by i = 4 and {03}
            // is returned.
            i += 2 + length;
        }
        return null;
    }
}
