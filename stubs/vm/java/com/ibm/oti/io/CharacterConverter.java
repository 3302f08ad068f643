/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.io;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * An encoding converter, served by a JDK charset.
 */
public class CharacterConverter {
    private final Charset iCharset;

    CharacterConverter(Charset aCharset) {
        iCharset = aCharset;
    }

    public static CharacterConverter getDefaultConverter(String aName) {
        CharacterConverter converter = getConverter(aName);
        return converter != null ? converter : getConverter("ISO-8859-1");
    }

    /**
     * @return null if the encoding is not supported
     */
    public static CharacterConverter getConverter(String aName) {
        try {
            return new CharacterConverter(Charset.forName(aName));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void close() {
    }

    /**
     * Only a native converter decodes into a CharBuffer.
     */
    public int convert(byte[] aBytes, int aOffset, int aLength, CharBuffer aChars) {
        return -1;
    }

    /**
     * @return the number of whole characters in the bytes, -1 if they are malformed
     */
    public int countChars(byte[] aBytes, int aOffset, int aLength) {
        java.nio.CharBuffer chars = java.nio.CharBuffer.allocate(aLength);
        CoderResult result = iCharset.newDecoder()
                .decode(ByteBuffer.wrap(aBytes, aOffset, aLength), chars, false);
        return result.isError() ? -1 : chars.position();
    }

    /**
     * Decodes aCount characters into aChars at aCharOffset.
     *
     * @return the byte position after them
     */
    public int convert(byte[] aBytes, int aPos, char[] aChars, int aCharOffset, int aCount) {
        CharsetDecoder decoder = iCharset.newDecoder();
        ByteBuffer bytes = ByteBuffer.wrap(aBytes, aPos, aBytes.length - aPos);
        decoder.decode(bytes, java.nio.CharBuffer.wrap(aChars, aCharOffset, aCount), false);
        return bytes.position();
    }

    public byte[] getClosingBytes() {
        return new byte[0];
    }

    public byte[] convert(char[] aChars, int aOffset, int aLength) {
        return new String(aChars, aOffset, aLength).getBytes(iCharset);
    }
}
