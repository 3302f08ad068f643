/*
 * Builds dynamic push connections that store whatever the subclass's URI and filter checks return;
 * either check can throw IOException to refuse.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

public abstract class PushConnectionFactory {
	protected abstract String ensureURI(String aURI) throws IOException;
	
	protected abstract String ensureFilter(String aFilter) throws IOException;
	
	public PushConnection makePushConnection(String aClassName, String aURI, String aFilter) throws IOException {
		// The URI check runs before the filter check.
		return new PushConnection(aClassName, ensureURI(aURI), ensureFilter(aFilter), true);
	}
	
	protected abstract String getPermission(String aClassName, String aURI);
}
