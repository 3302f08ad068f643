package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.net.URI;

/**
 * Provides blocking semantics for connection URIs.
 */
public interface ConnectionFilter
{
    /**
     * Returns true if the connection URI described by the aURI argument is to
     * be blocked.
     */
    boolean blocked(URI aURI);
}
