/*
 * Declares one lookup that gets Content from a URI string and may throw
 * ContentOperationNotSupported or IOException.
 */
package com.galrara.j2me.framework.service.content;

import java.io.IOException;
import java.util.Hashtable;

public interface ContentService {
	
	Content getContent(String aURI, Intent aIntent, Role aRole, Rights aRights, Hashtable aProperties) throws ContentOperationNotSupported, IOException;
}
