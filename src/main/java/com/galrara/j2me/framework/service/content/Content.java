/*
 * Declares content access: a URI, a type lookup that may throw IOException, an access check, and
 * opening a connection with a writing flag.
 */
package com.galrara.j2me.framework.service.content;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface Content {
	
	void ensureAccess();
	
	String getContentURI();
	
	String getType() throws IOException;

	Connection open(boolean aWriting) throws IOException;
}
