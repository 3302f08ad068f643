/*
 * Abstract step of signature checking: a subclass maps given bytes to decrypted bytes.
 */
package com.galrara.j2me.security.pkcs;

/**
  Verifies signatures.
  */
public abstract class Verifier {
    public abstract byte[] decrypt(byte[] aBytes);
}
