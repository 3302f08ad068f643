package com.galrara.midp.io;

import java.io.IOException;

/**
 * What the push registry asks of a connection protocol before it registers a URI.
 */
public interface ConnectionCapabilitiesChecker {
    /**
     * False means the push registry should not register URIs of this protocol.
     */
    boolean isPushSupported();

    /**
     * @throws SecurityException if the MIDlet may not open the URI
     */
    void ensurePermission(String aUri) throws IOException;
}
