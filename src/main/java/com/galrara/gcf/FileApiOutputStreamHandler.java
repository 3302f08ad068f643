package com.galrara.gcf;

import java.io.IOException;

/**
 * Interface that handles closing and flushing a FileApi output stream
 */
public interface FileApiOutputStreamHandler {

    /**
     * Handles the flush operation for the certain stream type.
     * The underlying native end point should already be flushed when
     * this method is called.
     * @throws IOException if an I/O error occurs.
     */
    abstract void flush() throws IOException;

    /**
     * Forcefully releases the certain stream type's specific resources
     * which are allocated inside native code
     * @throws IOException if an I/O error occurs.
     */
    abstract void releaseOutputStreamResources() throws IOException;
}
