/*
 * Gives an operation at most one input stream and one output stream over the ByteSource and
 * ByteSink that subclasses return. Each stream passes its reads or writes straight to its source
 * or sink, and tells it of its own close at most once. The shared state object gates new streams:
 * once close() marks it closed, ensureOpen() rejects any further open, and close() also closes
 * whichever streams were handed out.
 */
package com.galrara.javax.obex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * The stream half of an operation: one input stream reading from getSource() and one output
 * stream writing to getSink(), each of which may be opened once. The state -1
 * (ConnectionState.CLOSED) marks the connection closed.
 */
abstract class ByteStreamConnection implements StreamConnection {

    /**
     * Shared with subclasses; close() sets it to ConnectionState.CLOSED and ensureOpen() reads it.
     */
    protected StreamState iStreamConnetionState = new StreamState();

    /**
     * These flags stay true after the stream closes, so each stream can be opened only once for
     * the life of the connection.
     */
    protected boolean iInputStreamOpened;

    protected boolean iOutputStreamOpened;

    private InputStream iInputStream;

    private OutputStream iOutputStream;

    protected abstract ByteSource getSource();

    /**
     * An operation that cannot be written has no sink.
     */
    protected ByteSink getSink() {
        return null;
    }

    protected void ensureOpen() throws IOException {
        if (iStreamConnetionState.getState() == ConnectionState.CLOSED) {
            throw new IOException("Closed");
        }
    }

    /**
     * Closes the connection and the streams it opened; closing an unfinished output stream ends
     * what it was writing.
     */
    public void close() throws IOException {
        // The state is set before the streams are closed, so an open call made in the meantime
        // fails in ensureOpen().
        iStreamConnetionState.setState(ConnectionState.CLOSED);
        if (iOutputStream != null) {
            iOutputStream.close();
        }
        if (iInputStream != null) {
            iInputStream.close();
        }
    }

    public InputStream openInputStream() throws IOException {
        ensureOpen();
        final ByteSource source = getSource();
        // A second open, or a subclass whose getSource() returns null, fails with an IOException
        // that has no message.
        if (iInputStreamOpened || source == null) {
            throw new IOException();
        }
        iInputStreamOpened = true;
        iInputStream = new InputStream() {
            private boolean iClosed;

            public int read() throws IOException {
                final byte[] b = new byte[1];
                // The byte is masked to 0..255, so a data byte 0xFF reads as 255, and only the
                // source's -1 means end of data.
                return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xFF);
            }

            public int read(final byte[] aBuffer, final int aOffset, final int aLength)
                    throws IOException {
                // A zero-length read returns 0 without asking the source, as InputStream requires.
                if (aLength == 0) {
                    return 0;
                }
                return source.readBytes(aBuffer, aOffset, aLength);
            }

            public void close() throws IOException {
                // The caller and the connection's close() may both close this stream; the flag
                // keeps the second close from calling streamClosed again.
                if (!iClosed) {
                    iClosed = true;
                    source.streamClosed(this);
                }
            }
        };
        return iInputStream;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        ensureOpen();
        final ByteSink sink = getSink();
        if (iOutputStreamOpened || sink == null) {
            throw new IOException();
        }
        iOutputStreamOpened = true;
        iOutputStream = new OutputStream() {
            private boolean iClosed;

            public void write(final int aByte) throws IOException {
                write(new byte[] {(byte) aByte}, 0, 1);
            }

            public void write(final byte[] aBytes, final int aOffset, final int aLength)
                    throws IOException {
                // Writes after close are refused here, before they reach the sink.
                if (iClosed) {
                    throw new IOException("Closed");
                }
                sink.writeBytes(aBytes, aOffset, aLength);
            }

            public void close() throws IOException {
                // As with the input stream, the sink hears of the close at most once.
                if (!iClosed) {
                    iClosed = true;
                    sink.streamClosed(this);
                }
            }
        };
        return iOutputStream;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }
}
