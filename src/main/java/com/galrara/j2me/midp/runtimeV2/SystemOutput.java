/*
 * Writes bytes to the device console through a native handle, one call per write.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The device's console.
 */
final class SystemOutput extends OutputStream {
    private final int iHandle;

    SystemOutput(int aHandle) {
        iHandle = aHandle;
    }

    public void write(int aByte) throws IOException {
        // Only the low 8 bits of aByte are kept, sent as a one-byte array.
        write(new byte[] {(byte) aByte}, 0, 1);
    }

    public void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
        if (aOffset < 0 || aLength < 0 || aOffset + aLength > aBytes.length) {
            throw new IndexOutOfBoundsException();
        }
        // A negative native result signals failure; any other count is accepted without checking.
        if (_write(iHandle, aBytes, aOffset, aLength) < 0) {
            throw new IOException();
        }
    }

    private static native int _write(int aHandle, byte[] aBytes, int aOffset, int aLength);
}
