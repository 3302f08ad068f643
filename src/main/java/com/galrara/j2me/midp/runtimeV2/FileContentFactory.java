/*
 * Builds file content for the content service. Only the access-check intent is served, using the
 * file-read connector permission; the role and properties are ignored.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.BasicIntent;
import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.ContentFactory;
import com.galrara.j2me.framework.service.content.Intent;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.framework.service.content.Role;
import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Hashtable;

final class FileContentFactory
             implements ContentFactory
{


	FileContentFactory(ContentService aService)
	{
		iService = aService;
	}

	public Content createContent(URI aURI,Intent aIntent,Role aRole,
	                             Rights aRights,Hashtable aProperties)
                                 throws IOException
	{
		// Intents are matched with equals, so aIntent must not be null.
		if (aIntent.equals(BasicIntent.ACCESS_CHECK))
			return new FileContentAccessCheck(iService,aURI,
				                "javax.microedition.io.Connector.file.read",
					            aRights);
		// Any other intent, READ included, gets an IOException instead of a content object.
		throw new IOException();
	}

	private ContentService iService;
}
