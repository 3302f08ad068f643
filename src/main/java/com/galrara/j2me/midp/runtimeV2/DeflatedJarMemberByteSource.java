/*
 * Reads the uncompressed bytes of one deflated jar member through a native instance held in
 * iHandle. The constructor creates that instance and records its memory. close destroys it and
 * records the release, leaving iHandle at 0, after which getBytes and getOffSetBytes throw
 * IOException. If the owner never calls close, finalization reaches it through registeredFinalize.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.nokia.mj.impl.vmport.Finalizer;
import com.galrara.lcdjava.lang.ObjectExtensions;
import com.galrara.lcdjava.lang.SystemExtensions;

import java.io.IOException;

final class DeflatedJarMemberByteSource
        implements JarMemberInputStream, NativeByteSource {
    private int iHandle;
    private int iLength;
    private Finalizer fin;

    DeflatedJarMemberByteSource(int aFileHandle, int aDataOffset,
                                int aCompressedSize, int aUncompressedSize)
            throws IOException {
        // The native side gets the jar's file handle, the offset where the member's data starts,
        // and both sizes. A returned handle of 0 means no instance was made and no memory has been
        // recorded.
        iHandle = _makeInstance(aFileHandle, aDataOffset, aCompressedSize,
                aUncompressedSize);
        if (iHandle == 0) {
            throw new IOException();
        }

        // length() reports this uncompressed size, not the compressed one.
        iLength = aUncompressedSize;

        // Release the native instance when this object is finalized
        ObjectExtensions.registerForFinalization(this);
        fin = (fin != null) ? fin : new Finalizer() {
            public void finalize() {
                try {
                    super.finalize();
                    registeredFinalize();
                } catch (Throwable t) {
                    super.exceptionCaught(t);
                }
            }
        };

        // Record the native memory held for the uncompressed data
        SystemExtensions.nativeMemoryAllocated(iLength);
    } // DeflatedJarMemberByteSource

    void registeredFinalize() {
        // Clearing fin before closing makes this finalizer path run close at most once.
        if (fin == null) {
            return;
        }
        fin = null;
        close();
    } // registeredFinalize

    public void close() {
        // Zeroing the handle makes close idempotent, so nativeMemoryFreed is reported once to
        // match the single nativeMemoryAllocated in the constructor.
        if (iHandle != 0) {
            _destroyInstance(iHandle);
            iHandle = 0;

            // Record that the native memory recorded in the constructor
            // is released
            SystemExtensions.nativeMemoryFreed(iLength);
        }
    } // close

    public int getBytes(byte[] aBytes, int aLength)
            throws IOException {
        if (iHandle == 0) {
            throw new IOException();
        }
        // Returns the count that the native read reports.
        return _getBytes(iHandle, aBytes, aLength);
    } // getBytes

    public int getOffSetBytes(byte[] aBytes, int aOffset, int aLength)
            throws IOException {
        if (iHandle == 0) {
            throw new IOException();
        }
        return _getOffSetBytes(iHandle, aBytes, aOffset, aLength);
    } // getOffSetBytes

    public int handle() {
        return iHandle;
    }

    public int length() {
        return iLength;
    }

    private native int _getBytes(int aHandle, byte[] aBytes, int aLength);

    private native int _getOffSetBytes(int aHandle, byte[] aBytes, int aOffset,
                                       int aLength);

    private native int _makeInstance(int aFileHandle, int aDataOffset,
                                     int aCompressedSize, int aUncompressedSize);

    private native void _destroyInstance(int aHandle);
}
