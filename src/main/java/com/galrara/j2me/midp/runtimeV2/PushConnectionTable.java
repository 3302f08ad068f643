/*
 * Holds a suite's push connections keyed by URI and can fill itself from a text list of records,
 * each ending in CRLF and made of comma-separated fields.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

final class PushConnectionTable
{
	private static final String CRLF = "\r\n";

	private MIDletSuite			 iMIDletSuite;
	private Hashtable			 iConnections;

	PushConnectionTable(MIDletSuite aMIDletSuite)
	{
		iMIDletSuite = aMIDletSuite;
		iConnections = new Hashtable();
	} // PushConnectionTable

	void addConnection(PushConnection aConnection)
	{
		// Keyed by the connection's own URI, so adding a second connection with the same URI
		// replaces the first.
		iConnections.put(aConnection.getURI(), aConnection);
	} // addConnection

	PushConnection removeConnection(String aURI)
	{
		return (PushConnection)iConnections.remove(aURI);
	} // removeConnection

	Enumeration getConnections()
	{
		return iConnections.elements();
	} // getConnections

	Enumeration getConnectionsURIs()
	{
		return iConnections.keys();
	} // getConnectionsURIs

	int size()
	{
		return iConnections.size();
	} // size

	PushConnection getConnection(String aURI)
	{
		return (PushConnection)iConnections.get(aURI);
	} // getConnection

	/**
	 * Parses only text that ends in CRLF: for "a\r\nb" only "a" is read and "b" is ignored, and an
	 * empty string adds nothing.
	 */
	void load(String aRawConnectionInfo)
		throws IOException
	{
		int current = 0;
 		int index = aRawConnectionInfo.indexOf(CRLF);
		while (index != -1)
		{
			addConnection(makeConnection(
				aRawConnectionInfo.substring(current, index)));
 			current = index+CRLF.length();
 			index = aRawConnectionInfo.indexOf(CRLF, current);
		}
	} // load

	/**
	 * The first field marks a dynamic registration when it is exactly "dynamic"; the next three
	 * fields are passed to PushConnection in order.
	 */
	private PushConnection makeConnection(String aRawConnection)
	{
		String[] fields = new String[4];
		int current = 0; 
		int i = 0;
		for (int index = -1; (index = aRawConnection.indexOf(",", current)) != -1; i++)
 		{
			fields[i] = aRawConnection.substring(current, index);
 			current = index+1;
 		}
		fields[i] = aRawConnection.substring(current);
		return new PushConnection(fields[1], fields[2], fields[3], "dynamic".equals(fields[0]));
	} // makeConnection 
}
