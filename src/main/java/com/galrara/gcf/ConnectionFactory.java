package com.galrara.gcf;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * abstract gcf connection factory for protocolsPlugins
 */
public interface ConnectionFactory {


    /**
     * open the connection
     *
     * @return client side connection
     */
    Connection openConnection(String aUri, int aMode, boolean aTimeouts) throws IOException;

    /**
     * Is this type of connection stream oriented
     *
     * @return true is self is a stream orientated connection
     */
    boolean isStreamConnection(URI aUri);

    /**
     * Is this protocol available on the current platform(with respect
     * to dependencies on network, bluetooth links and so on)
     * This API can return true only AFTER installation required components
     * Connections to unavailable protocol need to throw IOException
     *
     * @return true is supported protocol
     */
    boolean isAvailable();

}
