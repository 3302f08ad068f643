package com.galrara.gcf;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Implements a buffered output stream for the FileApi. Data smaller than
 * 32Kb is collected into a fixed size buffer of 32Kb; writes bigger
 * than 32Kb are passed to the end point directly in 32Kb chunks.
 */
public class FileApiNativeOutputStream extends NativeOutputStream {
    
    /**
     * The size of the buffer into which data is written and later copied to 
     * native memory.
     */
    static final int FILE_API_BUFFER_SIZE = 32 * 1024;

    /**
     * Buffer that will be used for writes smaller than 32kb.
     */
    private byte[] iWriteBuffer;

    /**
     * Amount of bytes written into the write buffer.
     */
    private int iWriteBufferOffset;

    /**
     * The handler that will be used for performing flush and close operations
     * for the stream.
     */
    private FileApiOutputStreamHandler iStreamHandler = null;

    /**
     * Constructs a new output stream.
     *
     * @param aEndPoint      stream connection endpoint
     * @param aCloseLock     lock for synchronizing Input/Output close
     * @param aStreamHandler Outputstream specific handler
     */
    public FileApiNativeOutputStream(StreamConnectionEndPoint aEndPoint, 
                                 Object aCloseLock,
                                 FileApiOutputStreamHandler aStreamHandler) {
        super(aEndPoint, aCloseLock, false);

        iWriteBuffer = new byte[FILE_API_BUFFER_SIZE];
        iWriteBufferOffset = 0;

        iStreamHandler = aStreamHandler;
    }

    /**
     * Writes the specified block of bytes into the stream
     *
     * @param aBytes  the bytes to be written
     * @param aOffset the index into the bytes array
     * @param aLength the number of bytes to be written
     * @throws IOException if an error occurs
     */
    public synchronized void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
        if (true == iIsClosed) {
            throw new IOException("Stream has been closed");
        }

        StreamConnectionEndPoint.checkIOParams(aBytes, aOffset, aLength);

        // Flushing first keeps the order of bytes when the new data does not fit beside the
        // buffered data.
        if (iWriteBufferOffset + aLength > FILE_API_BUFFER_SIZE) {
            flush();
        }

        // For example, 70000 bytes go out as chunks of 32768, 32768 and 4464, bypassing the
        // buffer.
        if (aLength > FILE_API_BUFFER_SIZE) {
            // We cant fit this buffer into our write buffer. Loop writing it
            // together with any potential remainder.
            int nLeftToWrite = aLength;
            int offset = aOffset;
            int nBytesToWrite = 0;
            while (nLeftToWrite > 0) {
                nBytesToWrite = Math.min(nLeftToWrite, FILE_API_BUFFER_SIZE);
                try {
                    // The closed flag is checked before each chunk, since close may run between
                    // chunks.
                    if (true == iIsClosed) {
                        throw new IOException("Stream has been closed");
                    }

                    // Put the next chunk to the native end point.
                    iEndPoint.writeBytes(aBytes, offset, nBytesToWrite);

                    nLeftToWrite -= nBytesToWrite;

                    offset += nBytesToWrite;
                } catch (InterruptedIOException ie) {
                    // Set how much we wrote before bailing out.
                    ie.bytesTransferred = aLength - nLeftToWrite;
                    throw ie;
                }
            }
        } else {
            if (true == iIsClosed) {
                throw new IOException("Stream has been closed");
            }

            // We can squeeze this into the write buffer
            System.arraycopy(aBytes, aOffset, iWriteBuffer, iWriteBufferOffset, aLength);
            iWriteBufferOffset += aLength;
        }
    }

    /**
     * Flushes the stream by forcing any buffered output bytes
     * to be written out.
     *
     * @throws IOException if an error occurs
     */
    public synchronized void flush() throws IOException {
        // After close the buffer is null, so the isClosed check prevents a flush from touching it.
        if (iWriteBufferOffset > 0 && false == isClosed()) {
            // Flush the contents of the buffer to stream
            iEndPoint.writeBytes(iWriteBuffer, 0, iWriteBufferOffset);
            // Flush the resource specific buffer
            iStreamHandler.flush();
            iWriteBufferOffset = 0;
        }
    }

    /**
     * Closes the stream. This method will free all resources associated with
     * the stream.
     *
     * @throws IOException if an error occurs.
     */
    public void close() throws IOException {
        // The flush runs before taking the close lock, so buffered data is written before the
        // write is cancelled and the buffer released; the stream is closed even if the flush fails.
        try {
            flush();
        } finally {
            synchronized (iCloseLock) {
                if (iIsClosed == false) {
                    iIsClosed = true;
                    // We want to cancel any outstanding writes
                    iEndPoint.cancelWrite();
                    // Close the outputstream resourcehandler
                    iStreamHandler.releaseOutputStreamResources();
                    iWriteBuffer = null;
                }
            }
        }
    }

    /**
     * @return true if stream has been closed.
     */
    public boolean isClosed() {
        synchronized (iCloseLock) {
            return iIsClosed;
        }
    }
}
