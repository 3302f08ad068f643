package com.galrara.javax.obex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where the output stream of a ByteStreamConnection writes to.
 */
interface ByteSink {

    /**
     * Each write of the output stream arrives here as given, offset included.
     */
    void writeBytes(byte[] aBytes, int aOffset, int aLength) throws IOException;

    /**
     * Called once, on the first close of that stream.
     */
    void streamClosed(OutputStream aStream) throws IOException;
}
