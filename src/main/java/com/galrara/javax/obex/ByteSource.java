package com.galrara.javax.obex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the input stream of a ByteStreamConnection reads from.
 */
interface ByteSource {

    /**
     * @return the number of bytes read, or -1 at the end of the data
     */
    int readBytes(byte[] aBuffer, int aOffset, int aLength) throws IOException;

    /**
     * Called once, with the stream that was closed, on its first close.
     */
    void streamClosed(InputStream aStream) throws IOException;
}
