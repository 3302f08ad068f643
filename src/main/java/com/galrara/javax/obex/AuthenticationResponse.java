package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Authentication response header (0x4E), tag-length-value triplets as in the challenge: tag 0x00
 * the 16 byte request digest, tag 0x01 the user ID (left out when there is none), tag 0x02 the
 * nonce of the challenge answered.
 */
final class AuthenticationResponse extends ByteSequenceHeader {

    private static final int DIGEST_TAG = 0x00;

    private static final int USER_ID_TAG = 0x01;

    private static final int NONCE_TAG = 0x02;

    AuthenticationResponse() {
        super(AUTH_RESPONSE_ID);
    }

    AuthenticationResponse(final byte[] aDigest, final byte[] aUserId,
            final byte[] aNonce) throws IOException {
        super(AUTH_RESPONSE_ID, encode(aDigest, aUserId, aNonce));
    }

    byte[] getDigest() {
        return AuthenticationChallenge.find(iBytes, DIGEST_TAG);
    }

    byte[] getUserId() {
        return AuthenticationChallenge.find(iBytes, USER_ID_TAG);
    }

    /**
     * Triplets are written in tag order. A null user ID, digest or nonce is left out, and its
     * getter then returns null.
     */
    private static byte[] encode(final byte[] aDigest, final byte[] aUserId,
            final byte[] aNonce) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        AuthenticationChallenge.writeTag(out, DIGEST_TAG, aDigest);
        AuthenticationChallenge.writeTag(out, USER_ID_TAG, aUserId);
        AuthenticationChallenge.writeTag(out, NONCE_TAG, aNonce);
        return bytes.toByteArray();
    }
}
