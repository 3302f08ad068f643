package com.galrara.gcf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes straight through to its end point's native peer.
 */
public class NativeOutputStream extends OutputStream {

    protected final StreamConnectionEndPoint iEndPoint;

    /**
     * The end point's close lock; it guards iIsClosed.
     */
    protected final Object iCloseLock;

    protected boolean iIsClosed;

    /**
     * True when the stream keeps its connection's native peer open until the stream is closed.
     */
    private final boolean iHoldsConnection;

    public NativeOutputStream(StreamConnectionEndPoint aEndPoint, Object aCloseLock,
            boolean aHoldsConnection) {
        iEndPoint = aEndPoint;
        iCloseLock = aCloseLock;
        iHoldsConnection = aHoldsConnection;
        if (aHoldsConnection) {
            // Counts this stream as open, so closing the end point keeps the native peer until
            // this stream closes.
            aEndPoint.streamOpened();
        }
    }

    public void write(int aByte) throws IOException {
        // A single byte goes through the same checks and native write as an array.
        write(new byte[] {(byte) aByte}, 0, 1);
    }

    public void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
        StreamConnectionEndPoint.checkIOParams(aBytes, aOffset, aLength);
        ensureOpen();
        iEndPoint.writeBytes(aBytes, aOffset, aLength);
    }

    public void close() throws IOException {
        // Only the first close passes this lock, so streamClosed runs once per stream and the open
        // count stays balanced.
        synchronized (iCloseLock) {
            if (iIsClosed) {
                return;
            }
            iIsClosed = true;
        }
        // Ends a write still waiting for completion; the lock is not held here.
        iEndPoint.cancelWrite();
        if (iHoldsConnection) {
            iEndPoint.streamClosed();
        }
    }

    private void ensureOpen() throws IOException {
        synchronized (iCloseLock) {
            if (iIsClosed) {
                throw new IOException("Stream has been closed");
            }
        }
    }
}
