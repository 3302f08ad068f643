/*
 * A content factory that keeps a content service. createContent returns null whatever URI, intent,
 * role, rights or properties it receives, and it throws no IOException, so callers get no content
 * object from it.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.ContentFactory;
import com.galrara.j2me.framework.service.content.Intent;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.framework.service.content.Role;
import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Hashtable;

final class GenericContentFactory
             implements ContentFactory
{


	GenericContentFactory(ContentService aService)
	{
		iService = aService;
	}

	public Content createContent(URI aURI,Intent aIntent,Role aRole,
	                             Rights aRights,Hashtable aProperties)
                                 throws IOException
	{
		return null;
	}

	private ContentService iService;
}
