/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.util;

import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public final class Util {
    private Util() {
    }

    public static byte[] getBytes(String aString) {
        return aString.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertFromUTF8(byte[] aBytes, int aOffset, int aLength)
            throws UTFDataFormatException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(aBytes, aOffset, aLength)).toString();
        } catch (CharacterCodingException e) {
            throw new UTFDataFormatException(e.getMessage());
        }
    }

    public static String toString(byte[] aBytes) {
        return new String(aBytes, StandardCharsets.ISO_8859_1);
    }
}
