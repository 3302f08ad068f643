package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.IOException;

/**
 * Byte sequence header holding null terminated ASCII text, such as the type header (0x42). The
 * value is the text without its terminator.
 */
final class ASCIIHeader extends ByteSequenceHeader {

    ASCIIHeader(final int aId) {
        super(aId);
    }

    ASCIIHeader(final int aId, final String aString) {
        super(aId, bytes(aString));
        iRawValue = aString;
    }

    Object readValue(final DataInput aInput) throws IOException {
        final byte[] bytes = (byte[]) super.readValue(aInput);
        int length = bytes.length;
        // Only one trailing zero is dropped, and a value without a terminator is kept whole.
        if (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        final StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            // Each byte becomes the char of the same value, 0 to 255.
            buffer.append((char) (bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    private static byte[] bytes(final String aString) {
        final int length = aString.length();
        // The extra byte stays zero as the terminator. For example, "text" becomes 5 bytes, the
        // last 0. Chars above 0xFF keep only their low 8 bits.
        final byte[] bytes = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) aString.charAt(i);
        }
        return bytes;
    }
}
