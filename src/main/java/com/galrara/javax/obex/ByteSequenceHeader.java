package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Header holding a byte sequence (type bits 0x40): the ID, a two byte length that counts the
 * whole header, then the bytes. The value is the byte array itself.
 */
class ByteSequenceHeader extends Header {

    /** The 1 byte ID and the 2 byte length. */
    protected static final int PREFIX_LENGTH = 3;

    protected byte[] iBytes;

    /**
     * For a received header: readValue fills in the length and the bytes.
     */
    ByteSequenceHeader(final int aId) {
        super(aId);
    }

    ByteSequenceHeader(final int aId, final byte[] aBytes) {
        this(aId, aBytes, 0, aBytes.length);
    }

    /**
     * Copies the slice, since the callers reuse their buffer for the next packet.
     */
    ByteSequenceHeader(final int aId, final byte[] aBuffer, final int aOffset,
            final int aLength) {
        // The length counts the prefix too, so 5 value bytes give a length of 8.
        super(aId, PREFIX_LENGTH + aLength);
        iBytes = new byte[aLength];
        System.arraycopy(aBuffer, aOffset, iBytes, 0, aLength);
        iRawValue = iBytes;
    }

    Object readValue(final DataInput aInput) throws IOException {
        // The length read covers the whole header, so 8 leaves 5 bytes to read. Below 3 the body
        // would be negative.
        iLength = aInput.readUnsignedShort();
        if (iLength < PREFIX_LENGTH) {
            throw new IOException("Invalid header length");
        }
        iBytes = new byte[iLength - PREFIX_LENGTH];
        aInput.readFully(iBytes);
        return iBytes;
    }

    void writeValue(final DataOutput aOutput) throws IOException {
        // Writes the whole-header length that readValue read or the constructor set.
        aOutput.writeShort(iLength);
        aOutput.write(iBytes);
    }
}
