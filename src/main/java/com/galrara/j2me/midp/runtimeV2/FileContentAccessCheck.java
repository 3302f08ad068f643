/*
 * Content that only performs an access check. ensureAccess hands the stored URI, rights and
 * permission to the content service, while getType, getContentURI and open return null.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.net.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

final class FileContentAccessCheck
             implements Content
{


	FileContentAccessCheck(ContentService aService,URI aURI,String aPermission,
						   Rights aRights)
	{
		iService = aService;
		iURI = aURI;
		iPermission = aPermission;
		iRights = aRights;
	}

	public void ensureAccess()
	{
		// The service takes URI, rights, permission, which differs from the constructor's URI,
		// permission, rights order.
		iService.ensureAccess(iURI,iRights,iPermission);
	}

	public String getType()
	{
		return null;
	}

	public String getContentURI()
	{
		return null;
	}

	public Connection open(boolean aTimeouts)
	                        throws IOException
	{
		return null;
	}

	private ContentService iService;
	private URI iURI;
	private String iPermission;
	private Rights iRights;
}
