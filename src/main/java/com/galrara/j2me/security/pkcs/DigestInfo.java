/*
 * Reads a DER-encoded sequence holding an algorithm identifier followed by an octet string, and
 * keeps both for the getters, which return null before any read. The byte-array overload only
 * wraps its input in a DERInputStream.
 */
package com.galrara.j2me.security.pkcs;

import com.galrara.j2me.security.pki.AlgorithmIdentifier;
import com.galrara.j2me.util.osi.DERInputStream;

import java.io.IOException;

/**
  Represents the PKCS #1 DigestInfo structure.
  Currently it supports read mode only.
  */
public final class DigestInfo {
    private AlgorithmIdentifier iDigestAlgorithm;
    private byte[] iDigest;

    public AlgorithmIdentifier getDigestAlgorithm() {
        return iDigestAlgorithm;
    }

    public byte[] getDigest() {
        return iDigest;
    }

    public void read(byte[] aBytes) throws IOException {
        read(new DERInputStream(aBytes));
    }

    public void read(DERInputStream aInput) throws IOException {
        DERInputStream sequence = aInput.beginSequence();
        iDigestAlgorithm = new AlgorithmIdentifier();
        iDigestAlgorithm.read(sequence);
        iDigest = sequence.octetString();
        sequence.endSequence();
    }
}
