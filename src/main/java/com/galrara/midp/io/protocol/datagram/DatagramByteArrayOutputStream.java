package com.galrara.midp.io.protocol.datagram;

import java.io.OutputStream;

/**
 * Writes into a datagram's own buffer, from a start index up to a capacity; a write past the
 * capacity throws ArrayIndexOutOfBoundsException.
 */
final class DatagramByteArrayOutputStream extends OutputStream {
    private final byte[] iBuffer;
    private final int iStart;
    /**
     * An end index in iBuffer, not a count: a start of 4 and a capacity of 10 leave room for 6
     * bytes.
     */
    private final int iCapacity;
    private int iPosition;

    DatagramByteArrayOutputStream(byte[] aBuffer, int aStart, int aCapacity) {
        iBuffer = aBuffer;
        iStart = aStart;
        iCapacity = aCapacity;
        iPosition = aStart;
    }

    public void write(int aByte) {
        if (iPosition >= iCapacity) {
            throw new ArrayIndexOutOfBoundsException(iPosition);
        }
        iBuffer[iPosition++] = (byte) aByte;
    }

    /**
     * @return the number of bytes written
     */
    int size() {
        // Counted from iStart, not from the start of the buffer.
        return iPosition - iStart;
    }
}
