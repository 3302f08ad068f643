package com.galrara.midp.io.protocol.https;

/**
 * Protocol handler for HTTPS, served as HTTP is.
 */
public final class Protocol extends com.galrara.midp.io.protocol.http.Protocol {

    public Protocol() {
        // The scheme also names the permission, so HTTPS is checked on its own.
        super("https");
    }
}
