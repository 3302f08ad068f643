package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * Push factory for cell broadcast connections. It needs no permission prompt and passes the URI
 * and filter through unchanged.
 */
final class CBSPushConnectionFactory extends PushConnectionFactory
{
    //
    // PushConnectionFactory
    //
    protected String getPermission(String aURI, String aFilter)
    {
        //
        // Does not need to prompt for CBS Push Receivers.
        //
        return null;
    }

    protected String ensureFilter(String aFilter)
            throws IOException
    {
        //
        // No filter required for Cell Broadcasting.
        //
        return aFilter;
    }

    protected String ensureURI(String aURI)
            throws IOException
    {
        //
        // No URI required for Cell Broadcasting.
        //
        return aURI;
    }
}
