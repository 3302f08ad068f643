/*
 * Wraps a native reader for one uncompressed JAR member, kept as an int handle in which 0 means no
 * instance. Construction either yields a live handle or throws. Reads pass straight to native code
 * while the handle is live, and close, called directly or from the finalizer, destroys the
 * instance once.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.nokia.mj.impl.vmport.Finalizer;
import com.galrara.lcdjava.lang.ObjectExtensions;

import java.io.IOException;

/**
 * Reads one stored (uncompressed) JAR member through a native instance.
 */
final class StoredJarMemberByteSource
        implements JarMemberInputStream, NativeByteSource {
    private int iHandle;
    private Finalizer fin;

    StoredJarMemberByteSource(int aFileHandle, int aDataOffset, int aSize)
            throws IOException {
        iHandle = _makeInstance(aFileHandle, aDataOffset, aSize);
        // A zero handle means the native side made no instance, so construction fails rather than
        // leaving an object that cannot read.
        if (iHandle == 0) {
            throw new IOException();
        }

        // Release the native instance when this object is finalized
        ObjectExtensions.registerForFinalization(this);
        // The finalizer object is kept in a field so it lives exactly as long as this source, and
        // any Throwable from close is handed to exceptionCaught.
        fin = new Finalizer() {
            public void finalize() {
                try {
                    super.finalize();
                    close();
                } catch (Throwable t) {
                    super.exceptionCaught(t);
                }
            }
        };
    }

    public void close() {
        if (iHandle != 0) {
            _destroyInstance(iHandle);
            // Zeroing the handle makes a second close, such as the finalizer's after an explicit
            // close, do nothing.
            iHandle = 0;
        }
    }

    public int getBytes(byte[] aBytes, int aLength) throws IOException {
        // Reads after close fail with IOException instead of reaching native code with a dead
        // handle.
        if (iHandle == 0) {
            throw new IOException();
        }
        return _getBytes(iHandle, aBytes, aLength);
    }

    public int getOffSetBytes(byte[] aBytes, int aOffset, int aLength) throws IOException {
        if (iHandle == 0) {
            throw new IOException();
        }
        return _getOffSetBytes(iHandle, aBytes, aOffset, aLength);
    }

    public int handle() {
        return iHandle;
    }

    private native int _getBytes(int aHandle, byte[] aBytes, int aLength);

    private native int _getOffSetBytes(int aHandle, byte[] aBytes, int aOffset, int aLength);

    private native int _makeInstance(int aFileHandle, int aDataOffset, int aSize);

    private native void _destroyInstance(int aHandle);
}
