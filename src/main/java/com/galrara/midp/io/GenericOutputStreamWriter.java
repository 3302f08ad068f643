/*
 * Encodes each write call in one piece and passes the bytes straight to the stream. Nothing is
 * held here, so flush() only flushes the stream. A null stream marks the writer closed.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer that encodes onto an OutputStream with a CharConverter.
 */
public class GenericOutputStreamWriter extends Writer {
    private CharConverter iConverter;
    private OutputStream iOutputStream;

    public GenericOutputStreamWriter(CharConverter aConverter, OutputStream aOutputStream) {
        iConverter = aConverter;
        iOutputStream = aOutputStream;
    }

    public void write(char[] aChars, int aOffset, int aLength) throws IOException {
        synchronized (lock) {
            ensureOpen();
            // The whole slice is converted before anything is written, so a conversion failure
            // writes none of it.
            iOutputStream.write(iConverter.convertFromUnicode(aChars, aOffset, aLength));
        }
    }

    public void flush() throws IOException {
        synchronized (lock) {
            ensureOpen();
            iOutputStream.flush();
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            if (iOutputStream != null) {
                // Nulling the stream makes a second close do nothing and makes later writes and
                // flushes throw.
                iOutputStream.close();
                iOutputStream = null;
            }
        }
    }

    private void ensureOpen() throws IOException {
        if (iOutputStream == null) {
            throw new IOException("Closed");
        }
    }
}
