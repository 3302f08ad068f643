/*
 * Declares one method that builds a Content from a parsed URI, intent, role, rights and a property
 * table.
 */
package com.galrara.j2me.framework.service.content;

import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Hashtable;

public interface ContentFactory {
	
	Content createContent(URI aURI, Intent aIntent, Role aRole, Rights aRights, Hashtable aProperties) throws IOException;
}
