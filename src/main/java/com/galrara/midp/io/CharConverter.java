package com.galrara.midp.io;

import java.io.IOException;

/**
 * Converts between the bytes of one encoding and Unicode characters.
 */
public interface CharConverter {
    /**
     * @param aStreaming true when more bytes follow in a later call: a sequence cut at the end
     *        of these bytes is kept and completed by the next call
     */
    char[] convertToUnicode(byte[] aBytes, int aOffset, int aLength, boolean aStreaming)
            throws IOException;

    /**
     * Unlike decoding, this takes no streaming flag, so each call encodes its characters on their
     * own.
     */
    byte[] convertFromUnicode(char[] aChars, int aOffset, int aLength) throws IOException;
}
