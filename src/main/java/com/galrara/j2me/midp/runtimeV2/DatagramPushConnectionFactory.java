package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

final class DatagramPushConnectionFactory
        extends IPPushConnectionFactory {
    /**
     * Returns null: no permission name is given for datagram push registrations.
     */
    protected String getPermission(String aURI, String aFilter) {
        return null;
    }

    protected String ensureURI(String aURI)
            throws IOException {
        return aURI; // There is no URI IP Port# structure check
    }
}
