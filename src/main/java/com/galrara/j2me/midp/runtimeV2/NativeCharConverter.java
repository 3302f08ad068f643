package com.galrara.j2me.midp.runtimeV2;

import com.nokia.mj.impl.vmport.Finalizer;
import com.galrara.midp.io.CharConverter;
import com.galrara.util.NativeError;

import java.io.IOException;

/**
 * This class implements string converters backed by a native converter.
 */
final class NativeCharConverter implements CharConverter {
    /**
     * Handle of the native converter; it is released once by registeredFinalize.
     */
    private int iHandle;
    /**
     * One-element out-parameter the native calls fill with an error code; it is shared, so the
     * convert methods are synchronized.
     */
    private int[] iErrorCode;

    /**
     * Constructor
     *
     * @param aHandle The handle of the native converter.
     */
    NativeCharConverter(int aHandle) {
        iHandle = aHandle;
        iErrorCode = new int[1];
    }

    /**
     * Encode the array of characters to a byte array
     *
     * @param aChars the chars to encode
     * @param aOffset The start offset in <code>aChars</code>
     * @param aLength The number of chars to encode
     * @return The encoded bytes
     * @throws IOException
     */
    public synchronized byte[] convertFromUnicode(char[] aChars,
        int aOffset, int aLength) throws IOException {

        byte[] bytes = _convertFromUnicode(iHandle, aChars, aOffset, aLength,
                iErrorCode);

        // A null result means the native conversion failed; the code is checked first, and
        // IOException is thrown if the check does not throw.
        if (bytes == null) {
            NativeError.checkExplicitOnly(iErrorCode[0]);
            throw new IOException();
        }

        return bytes;

    }

    /**
     * Decode the array of bytes to a char array
     *
     * @param aBytes the bytes to decode
     * @param aOffset The start offset in <code>aBytes</code>
     * @param aLength The number of bytes to decode
     * @param aStreaming whether the input is part of a stream
     * @return The decoded chars
     * @throws IOException
     */
    public synchronized char[] convertToUnicode(byte[] aBytes,
        int aOffset, int aLength, boolean aStreaming) throws IOException {

    	char[] chars = _convertToUnicode(iHandle, aBytes, aOffset, aLength, aStreaming,
                iErrorCode);

        // Same failure rule as encoding: null means failure, reported via the error code or a
        // plain IOException.
        if (chars == null) {
            NativeError.checkExplicitOnly(iErrorCode[0]);
            throw new IOException();
        }

        return chars;

    }

    /**
     * Finalizer hook that releases the native handle when this converter is collected; exceptions
     * go to exceptionCaught.
     */
    private Finalizer fin = new Finalizer() {
       public void finalize() {
        try {
            super.finalize();
            registeredFinalize();
        } catch (Throwable t) {
            super.exceptionCaught(t);
        }
      }
    };

    void registeredFinalize() {
    		// Clearing fin on the first call makes later calls return early, so the handle is
    		// freed only once.
    		if (fin == null) {
          return; // Only finalize this once.
        }
    		fin = null;
        _finalize(iHandle);
    }

    private static native byte[] _convertFromUnicode(int aHandle, char[] aChars,
        int aOffset, int aLength, int[] aErrorCode);
    private static native char[] _convertToUnicode(int aHandle, byte[] aBytes,
            int aOffset, int aLength, boolean aStreaming, int[] aErrorCode);
    private static native void _finalize(int aHandle);
}
