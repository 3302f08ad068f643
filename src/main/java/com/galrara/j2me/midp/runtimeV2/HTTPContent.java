/*
 * Content for an HTTP URI whose methods do nothing. ensureAccess returns without a check, getType,
 * getContentURI, open and getURI return null, and the constructor stores neither argument.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.net.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

final class HTTPContent
             implements Content
{


	HTTPContent(MIDletSuite aMIDletSuite,URI aURI)
	{
	}

	public void ensureAccess()
	{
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

	public String getURI()
	{
		return null;
	}

	private MIDletSuite iMIDletSuite;
	private URI iURI;
}
