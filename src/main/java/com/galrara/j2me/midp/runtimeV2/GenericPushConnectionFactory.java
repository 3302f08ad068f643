package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * Accepts any push URI and filter unchanged and reports no required permission.
 */
final class GenericPushConnectionFactory
             extends PushConnectionFactory
{
	protected String getPermission(String aURI,String aFilter)
	{
		return null;
	}

	protected String ensureFilter(String aFilter)
	                           throws IOException
	{
		return aFilter; // There is no filter check
	}

	protected String ensureURI(String aURI)
	                        throws IOException
	{
		return aURI; // There is no URI check
	}
}
