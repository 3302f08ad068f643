package com.galrara.j2me.framework.service.security;

/**
 * Interface to handle security for connections.
 */
public interface SecurityService
{
    /**
     * Checks if sufficient permission is given for a one-shot request for
     * access to a resource.
     *
     * @param aURI The logical URI of the resource for which access is needed.
     *
     * @throws SecurityException if not
     */
    public void ensureConnectionAccess(String aURI) throws SecurityException;
}
