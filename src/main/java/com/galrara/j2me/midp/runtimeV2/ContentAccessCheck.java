package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.net.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Requests the ContentService to check for permission to access the
 * content at the supplied URI.
 */
final class ContentAccessCheck
        implements Content
{
    /**
     * Create an AccessCheck for a ContentService with a single URI, Rights and Permission.
     */
    ContentAccessCheck(ContentService aService, URI aURI,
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
     * Always returns null. A ContentAccessCheck is used only for the ensureAccess check.
     */
    public Connection open(boolean aTimeouts) throws IOException
    {
        return null;
    }

    private ContentService iService;
    private URI iURI;
    private String iPermission;
    private Rights iRights;
}
