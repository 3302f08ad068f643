/*
 * A header carrying a four-byte unsigned value, read big-endian into a long and written back as
 * four bytes.
 */
package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class FourByteHeader extends Header {

    /** If the first 2 bits of a header ID are both set to 1, a 4 byte value is expected 
      for the header */
    protected static final int TYPE_BITS = 0xC0;
    /**
     * One ID byte plus four value bytes.
     */
    protected static final int LENGTH = 5;

    protected long iLongValue;

    FourByteHeader(final int aId, final Long aLong) {
        super(aId, LENGTH, aLong);
        iLongValue = aLong.longValue();
    }

    FourByteHeader(final int aId) {
        super(aId, LENGTH);
    }

    Object readValue(final DataInput aInput) throws IOException {

        final byte[] bArray = new byte[4];
        aInput.readFully(bArray);

        // Masking each byte stops sign extension, so FF FF FF FF gives 4294967295, not -1.
        iLongValue = ((long) (bArray[0]) & 0xFF) << 24
                | ((long) (bArray[1]) & 0xFF) << 16
                | ((long) (bArray[2]) & 0xFF) << 8
                | ((long) (bArray[3]) & 0xFF);

        return new Long(iLongValue);
    }

    void writeValue(final DataOutput aOutput) throws IOException {
        // The int cast keeps the low 32 bits, so 4294967295 goes out as FF FF FF FF.
        aOutput.writeInt((int) iLongValue);
    }
}
