package com.galrara.midp.io;

/**
 * Finds the protocol class of a scheme, com.galrara.midp.io.protocol.&lt;scheme&gt;.Protocol.
 */
public final class GCFConnectionProtocolFinder {
    private static final String PROTOCOL_PACKAGE = "com.galrara.midp.io.protocol.";

    private GCFConnectionProtocolFinder() {
    }

    /**
     * @return a new instance of the scheme's protocol, null if it has none
     */
    public static Object getConnectionProtocol(String aScheme) {
        try {
            // "HTTP" loads com.galrara.midp.io.protocol.http.Protocol. The class needs a public no
            // argument constructor.
            return Class.forName(PROTOCOL_PACKAGE + aScheme.toLowerCase() + ".Protocol").newInstance();
        } catch (Throwable th) {
            // Any failure, whether a missing class or a throwing constructor, yields null.
            return null;
        }
    }
}
