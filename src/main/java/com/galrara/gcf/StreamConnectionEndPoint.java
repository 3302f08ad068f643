package com.galrara.gcf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * An end point whose data flows through one input and one output stream. As GCF requires, the
 * streams that are open keep the native peer open when the connection is closed; the last of
 * them to close closes it.
 */
public abstract class StreamConnectionEndPoint extends ConnectionEndPoint
    implements StreamConnection {

    /**
     * The result given to a write that is waiting for completion when its stream closes.
     */
    private static final int KErrCancel = -3;

    protected InputStream iInputStream;
    protected DataInputStream iDataInputStream;
    protected OutputStream iOutputStream;
    protected DataOutputStream iDataOutputStream;

    /**
     * True when the peer's data must be prepared, by initializeReadData and initializeWriteData,
     * before the first read and the first write.
     */
    private final boolean iPrepareData;
    private boolean iReadDataReady;
    private boolean iWriteDataReady;

    /**
     * The streams opened and not yet closed that keep the peer open.
     */
    private int iOpenStreams;

    protected StreamConnectionEndPoint(ConnectionSession aSession, URI aUri, int aMode)
            throws IOException {
        this(aSession, aUri, aMode, false);
    }

    protected StreamConnectionEndPoint(ConnectionSession aSession, URI aUri, int aMode,
            boolean aPrepareData) throws IOException {
        super(aSession, aUri, aMode);
        iPrepareData = aPrepareData;
    }

    public InputStream openInputStream() throws IOException {
        // A connection opened without READ refuses an input stream before any lock is taken.
        checkMode(Connector.READ);
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();
            // The field stays set after the stream closes, so each stream opens only once per
            // connection.
            if (iInputStream != null) {
                throw new IOException("Input stream already opened");
            }
            initializeInputStreams();
            return iInputStream;
        }
    }

    public DataInputStream openDataInputStream() throws IOException {
        // Wraps the one input stream, so opening both the plain and the data stream fails on the
        // second.
        iDataInputStream = new DataInputStream(openInputStream());
        return iDataInputStream;
    }

    public OutputStream openOutputStream() throws IOException {
        checkMode(Connector.WRITE);
        synchronized (iCloseOperation.getLock()) {
            ensureOpen();
            if (iOutputStream != null) {
                throw new IOException("Output stream already opened");
            }
            initializeOutputStreams();
            return iOutputStream;
        }
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        iDataOutputStream = new DataOutputStream(openOutputStream());
        return iDataOutputStream;
    }

    public void close() throws IOException {
        synchronized (iCloseOperation.getLock()) {
            // While streams are open, the peer is not closed here; the last streamClosed closes
            // it.
            if (iOpenStreams > 0) {
                // The connection refuses further use; its streams go on.
                iState = CLOSED;
                return;
            }
        }
        super.close();
    }

    void streamOpened() {
        synchronized (iCloseOperation.getLock()) {
            iOpenStreams++;
        }
    }

    void streamClosed() throws IOException {
        synchronized (iCloseOperation.getLock()) {
            // The peer closes only once the connection was closed and no stream is left. Closing
            // streams on an open connection leaves it usable.
            if (--iOpenStreams == 0 && iState == CLOSED) {
                iState = PENDING_CLOSED;
                super.close();
            }
        }
    }

    /**
     * Makes the input stream, if it is not made yet.
     */
    protected void initializeInputStreams() {
        if (iInputStream == null) {
            // The stream counts itself open in its constructor.
            iInputStream = new NativeInputStream();
        }
    }

    /**
     * Makes the output stream, if it is not made yet.
     */
    protected void initializeOutputStreams() {
        if (iOutputStream == null) {
            // true: the output stream also keeps the peer open, and it shares the end point's
            // close lock.
            iOutputStream = new NativeOutputStream(this, iCloseOperation.getLock(), true);
        }
    }

    /**
     * Prepares the peer's data for reading; called before the first read when the end point
     * was made to prepare its data.
     */
    protected void initializeReadData() {
    }

    /**
     * Prepares the peer's data for writing; called before the first write when the end point
     * was made to prepare its data.
     */
    protected void initializeWriteData() {
    }

    /**
     * Waits for a pending read.
     */
    protected void waitForCompletion() {
        iReadOperation.waitForCompletion();
    }

    /**
     * @return the number of bytes read, at least 1, or EOF
     */
    int readBytes(byte[] aBytes, int aOffset, int aLength) throws IOException {
        // One read at a time. Data is prepared at most once, under this lock, before the first
        // native read.
        synchronized (iReadOperation.getLock()) {
            if (iPrepareData && !iReadDataReady) {
                // The flag is set first, so initializeReadData is not run again even if it throws.
                iReadDataReady = true;
                initializeReadData();
            }
            int result;
            synchronized (iReadOperation) {
                result = _read(iNativePeerHandle, aBytes, aOffset, aLength);
                // Integer.MAX_VALUE means the read is pending; readCompleteCallback supplies the
                // result.
                if (result == Integer.MAX_VALUE) {
                    waitForCompletion();
                    result = iReadOperation.getResult();
                }
            }
            // EOF passes through unchecked; any other result goes through checkError.
            return result == EOF ? EOF : checkError(result);
        }
    }

    /**
     * Writes all the bytes.
     */
    void writeBytes(byte[] aBytes, int aOffset, int aLength) throws IOException {
        // One write at a time. Preparation runs once, as it does for reads.
        synchronized (iWriteOperation.getLock()) {
            if (iPrepareData && !iWriteDataReady) {
                iWriteDataReady = true;
                initializeWriteData();
            }
            int result;
            synchronized (iWriteOperation) {
                result = _write(iNativePeerHandle, aBytes, aOffset, aLength);
                if (result == Integer.MAX_VALUE) {
                    iWriteOperation.waitForCompletion();
                    result = iWriteOperation.getResult();
                }
            }
            checkError(result);
        }
    }

    /**
     * Ends a write that waits for its completion with KErrCancel.
     */
    void cancelWrite() {
        // Takes no write lock, so it can end a write blocked in waitForCompletion.
        iWriteOperation.notifyCompleted(KErrCancel);
    }

    static void checkIOParams(byte[] aBytes, int aOffset, int aLength) {
        if (aBytes == null) {
            throw new NullPointerException();
        }
        // Subtracting avoids int overflow. Offset 2 and length Integer.MAX_VALUE on 10 bytes would
        // overflow offset+length to a negative number. Here Integer.MAX_VALUE > 8 still rejects
        // it.
        if (aOffset < 0 || aLength < 0 || aLength > aBytes.length - aOffset) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * @return the number of bytes read, EOF, or Integer.MAX_VALUE when readCompleteCallback
     *         gives the result; the bytes are put in aBytes before it is called
     */
    private native int _read(int aNativePeerHandle, byte[] aBytes, int aOffset, int aLength);

    /**
     * @return the number of bytes written, or Integer.MAX_VALUE when writeCompleteCallback
     *         gives it
     */
    private native int _write(int aNativePeerHandle, byte[] aBytes, int aOffset, int aLength);

    private native int _available(int aNativePeerHandle);

    /**
     * The input stream of the end point.
     */
    private final class NativeInputStream extends InputStream {
        private boolean iIsClosed;

        NativeInputStream() {
            streamOpened();
        }

        public int read() throws IOException {
            byte[] data = new byte[1];
            // Masking maps the byte to 0..255, so no data byte looks like end of stream; (byte)
            // 0xFF reads as 255.
            return read(data, 0, 1) == EOF ? EOF : data[0] & 0xff;
        }

        public int read(byte[] aBytes, int aOffset, int aLength) throws IOException {
            checkIOParams(aBytes, aOffset, aLength);
            ensureOpen();
            // A zero-length read returns 0 without the native call, as InputStream requires.
            return aLength == 0 ? 0 : readBytes(aBytes, aOffset, aLength);
        }

        public int available() throws IOException {
            ensureOpen();
            return checkError(_available(iNativePeerHandle));
        }

        public void close() throws IOException {
            synchronized (iCloseOperation.getLock()) {
                // Repeated closes do nothing, so the open count drops once per stream.
                if (iIsClosed) {
                    return;
                }
                iIsClosed = true;
            }
            streamClosed();
        }

        private void ensureOpen() throws IOException {
            synchronized (iCloseOperation.getLock()) {
                if (iIsClosed) {
                    throw new IOException("Stream has been closed");
                }
            }
        }
    }
}
