/*
 * Builds HTTP or HTTPS content for the content service according to the intent: an access check, a
 * readable connection, or, for a content handler client, a type-discovery proxy that also receives
 * the properties. Each gets the service, URI, rights and a connector permission chosen from the
 * URI scheme.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.BasicIntent;
import com.galrara.j2me.framework.service.content.BasicRole;
import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.ContentFactory;
import com.galrara.j2me.framework.service.content.Intent;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.framework.service.content.Role;
import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Hashtable;

final class HTTPContentFactory
             implements ContentFactory
{






	HTTPContentFactory(ContentService aService)
	{
		iService = aService;
	}

	public Content createContent(URI aURI,Intent aIntent,Role aRole,
	                             Rights aRights,Hashtable aProperties)
                                 throws IOException
	{
		// The scheme test is an exact, case-sensitive match on "http". Any other scheme, "https"
		// included, gets javax.microedition.io.Connector.https.
		if (aIntent.equals(BasicIntent.ACCESS_CHECK))
			return new ContentAccessCheck(iService,aURI,
				"http".equals(aURI.getScheme())
				?
				"javax.microedition.io.Connector.http"
				:
				"javax.microedition.io.Connector.https",aRights);
		if (aIntent.equals(BasicIntent.READ))
			return new ContentConnection(iService,aURI,
				"http".equals(aURI.getScheme())
				?
				"javax.microedition.io.Connector.http"
				:
				"javax.microedition.io.Connector.https",aRights);
		if (aIntent.equals(BasicIntent.TYPE_DISCOVERY) &&
	        aRole.equals(BasicRole.CONTENT_HANDLER_CLIENT))
			return new ContentProxy(iService,aURI,aProperties,
                "http".equals(aURI.getScheme())
                ?
                "javax.microedition.io.Connector.http"
                :
                "javax.microedition.io.Connector.https",aRights);
		// An unmatched intent, or TYPE_DISCOVERY with a role other than content handler client,
		// ends here with IOException.
		throw new IOException();
	}

	private ContentService iService;
}
