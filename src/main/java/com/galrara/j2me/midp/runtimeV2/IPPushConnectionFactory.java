/*
 * Validates IP push filters for subclasses. A filter must be non-empty and, unless it starts with
 * '[', may contain only hex digits, '.', '*' and '?'.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

abstract class IPPushConnectionFactory
               extends PushConnectionFactory
{
	protected String ensureFilter(String aFilter)
	                           throws IOException
	{
		if (aFilter.length() == 0)
			throw new IllegalArgumentException();
		if (aFilter.charAt(0) == '[') // bracketed filters are not checked
			return aFilter;
		int length = aFilter.length();
		// For example, "c0.a8.*" passes, while "10.0.0.x" fails at 'x' with
		// IllegalArgumentException.
		for (int i = 0;i < length;i++)
		{
			char c = aFilter.charAt(i);
			switch (c)
			{
			case '?':
			case '.':
			case '*':
				break;
			default:
				if (!(c >= '0' && c <= '9' ||
					  c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F'))
					throw new IllegalArgumentException();
				break;
			}
		}
		return aFilter;
	}
}
