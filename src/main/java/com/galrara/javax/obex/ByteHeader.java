package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Header with a single byte value (type bits 0x80); length 2 counts the ID byte and the value.
 */
final class ByteHeader extends Header {

    /**
     * The ID byte plus the one value byte; the value never changes this length.
     */
    protected static final int LENGTH = 2;

    ByteHeader(final int aId) {
        super(aId, LENGTH);
    }

    ByteHeader(final int aId, final Byte aByte) {
        super(aId, LENGTH, aByte);
    }

    Object readValue(final DataInput aInput) throws IOException {
        return new Byte(aInput.readByte());
    }

    void writeValue(final DataOutput aOutput) throws IOException {
        // The raw value must be a Byte; anything else fails the cast.
        aOutput.writeByte(((Byte) iRawValue).byteValue());
    }
}
