/*
 * Decodes bytes read in chunks of up to 256 into a char array and serves reads from that array
 * until it is used up. The converter runs with streaming on, so a sequence split across chunks is
 * carried to the next call. A null stream marks the reader closed.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader that decodes an InputStream with a CharConverter.
 */
public class GenericInputStreamReader extends Reader {
    private static final int BUFFER_SIZE = 256;

    protected InputStream iInputStream;
    private CharConverter iConverter;
    // Characters decoded but not yet read.
    private char[] iChars = new char[0];
    /**
     * Index of the next unread char in iChars; when it equals the array length, nothing is left.
     */
    private int iCharPos;

    /**
     * @param aConverter the converter, null for a subclass that decodes by itself
     */
    public GenericInputStreamReader(CharConverter aConverter, InputStream aInputStream) {
        iConverter = aConverter;
        iInputStream = aInputStream;
    }

    public int read(char[] aChars, int aOffset, int aLength) throws IOException {
        synchronized (lock) {
            ensureOpen();
            byte[] bytes = new byte[BUFFER_SIZE];
            // This is a loop because a chunk may decode to no characters when it only starts a
            // sequence; a -1 from the stream ends the read.
            while (iCharPos == iChars.length) {
                int n = iInputStream.read(bytes, 0, bytes.length);
                if (n == -1) {
                    return -1;
                }
                iChars = iConverter.convertToUnicode(bytes, 0, n, true);
                iCharPos = 0;
            }
            // Returns only what is already decoded, up to aLength, without reading more from the
            // stream.
            int n = Math.min(aLength, iChars.length - iCharPos);
            System.arraycopy(iChars, iCharPos, aChars, aOffset, n);
            iCharPos += n;
            return n;
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            if (iInputStream != null) {
                iInputStream.close();
                iInputStream = null;
            }
        }
    }

    protected void ensureOpen() throws IOException {
        if (iInputStream == null) {
            throw new IOException("Closed");
        }
    }
}
