package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.net.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Content at a URI that can be access-checked and opened through the
 * ContentService.
 */
final class ContentConnection
        implements Content
{
    /**
     * Create a ContentConnection for a ContentService with a single URI, Rights and Permission.
     */
    ContentConnection(ContentService aService, URI aURI,
            String aPermission, Rights aRights)
    {
        iService = aService;
        iURI = aURI;
        iPermission = aPermission;
        iRights = aRights;
    }

    //
    // Content
    //

    public void ensureAccess()
    {
        iService.ensureAccess(iURI, iRights, iPermission);
    }

    public String getType()
    {
        return null;
    }

    public String getContentURI()
    {
        return null;
    }

    /**
     * Opening goes through the service. Callers are expected to call ensureAccess first, because
     * open does not check access.
     */
    public Connection open(boolean aTimeouts) throws IOException
    {
        return iService.open(iURI, aTimeouts);
    }

    private ContentService iService;
    private URI iURI;
    private String iPermission;
    private Rights iRights;
}
