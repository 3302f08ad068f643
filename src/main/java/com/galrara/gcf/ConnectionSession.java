package com.galrara.gcf;

import java.io.IOException;

/**
 * This creates native peers for ConnectionEndPoint instances.
 */
public interface ConnectionSession {

    /**
     * Creates a peer connection on the native side
     *
     * @param aEndPoint   endpoint
     * @param aUri        uri
     * @return handle of the created connection
     */
    int createConnection(ConnectionEndPoint aEndPoint, URI aUri)  throws IOException;
}
