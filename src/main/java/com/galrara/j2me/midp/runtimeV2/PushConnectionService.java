/*
 * Implements push registry operations for one MIDlet suite: looking up filters and MIDlet class
 * names for registered URIs, registering alarms and push connections, and listing and
 * unregistering connections. Each request that changes state posts a mail to the target MIDlet or
 * to the suite, then blocks on this service's own mailbox for the reply. All of this happens while
 * holding iSync, so only one request is outstanding and a reply is matched to its request by order
 * alone. The connection table belongs to the suite, so the registrations recorded here are the
 * ones the suite lists. initialize must run before registerConnection, because getFactory reads
 * the factories and the default factory that initialize fills.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.midp.io.ConnectionCapabilitiesChecker;
import com.galrara.midp.io.GCFConnectionProtocolFinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

final class PushConnectionService extends Service implements com.galrara.j2me.framework.service.midp.io.PushConnectionService
{
	private AMS					 iAMS;
	private PushConnectionTable	 iConnectionTable;
	/**
	 * Maps a URI's protocol prefix, the text before the first colon, to the factory that builds
	 * its push connections; filled by initializeFactories.
	 */
	private Hashtable			 iFactories;
	/**
	 * Used for any protocol without its own entry, except comm and file, which getFactory rejects.
	 */
	private PushConnectionFactory iDefaultFactory;
	private MIDletSuite			 iMIDletSuite;
	
	private static final String REGISTER_ALARM_OP			  = "com.galrara.midp.runtime.register.alarm";
	private static final String REGISTER_CONNECTION_OP		  = "com.galrara.midp.runtime.register.connection";
	/**
	 * Both kinds of registration check this same permission name; the op strings passed with it
	 * tell them apart.
	 */
	private static final String REGISTER_ALARM_PERMISSION	  = "javax.microedition.io.PushRegistry";
	private static final String REGISTER_CONNECTION_PERMISSION = "javax.microedition.io.PushRegistry";
	
	private static final String CONNECTION_EXISTS_SUBJECT 	 = "MS.ConnectionExists";
	private static final String REGISTER_ALARM_SUBJECT 	 	 = "M.RegisterAlarm";
	private static final String REGISTER_CONNECTION_SUBJECT  = "M.RegisterPushConnection";
	private static final String UNREGISTER_CONNECTION_SUBJECT= "M.UnregisterPushConnection";
	
	PushConnectionService(Runtime aRuntime, Framework aFramework,
						  PostOffice aPostOffice, AMS aAMS,
						  MIDletSuite aMIDletSuite)
	{
		super(aRuntime, aFramework, aPostOffice,
			  com.galrara.j2me.framework.service.midp.io.PushConnectionService.class.getName(),
			  aMIDletSuite);
		iAMS = aAMS;
		iAddress = makeAddress();
		iMailBox = makeMailBox();
		iFactories = new Hashtable();
		// The table is taken from the suite rather than created, so additions and removals made
		// here are seen by the suite too.
		iConnectionTable = aMIDletSuite.getPushConnections();
		iMIDletSuite = aMIDletSuite;
	}
	
	/**
	 * Returns null for a null URI or for one with no registered connection; the lookup runs under
	 * iSync so it is ordered with the changes made by registerConnection and unregisterConnection.
	 */
	public String getFilter(String aURI)
	{
		synchronized (iSync)
		{
			if (aURI != null)
			{
				PushConnection pc = iConnectionTable.getConnection(aURI);
				return pc != null ? pc.getFilter() : null;
			}
			else
			{
				return null;
			}
		}
	} // getFilter

	/**
	 * Same lookup as getFilter, but returns the class name of the MIDlet bound to the URI, or
	 * null.
	 */
	public String getMIDlet(String aURI)
	{
		synchronized (iSync)
		{
			if (aURI != null)
			{
				PushConnection pc = iConnectionTable.getConnection(aURI);
				return pc != null ? pc.getClassName() : null;
			}
			else
			{
				return null;
			}
		}
	} // getMIDlet

	/**
	 * A null or unknown class name fails with ClassNotFoundException before the permission check.
	 * An error reply fails with ConnectionNotFoundException.
	 */
	public long registerAlarm(String aClassName, long aWhen)
		throws ClassNotFoundException, ConnectionNotFoundException
    {
		if (aClassName == null)
			{throw new ClassNotFoundException();}
		synchronized (iSync)
		{
			MIDletApplication midlet = iAMS.getMIDlet(aClassName);
			if (midlet == null)
				{throw new ClassNotFoundException();}
			ensurePermission(REGISTER_ALARM_PERMISSION, REGISTER_ALARM_OP, new String[]{aClassName});
	
			// The time is sent as 8 bytes, lowest first; the MIDlet's reply is read below as 8
			// bytes, highest first, and returned as is.
			midlet.post(iAddress, REGISTER_ALARM_SUBJECT,
				marshallRegisterAlarmRequest(aWhen));
			InternalMail mail;
	
			// Wait for alarm to be stored
			mail = (InternalMail)iMailBox.getMail(true);
			if (mail.isError())
				{throw new ConnectionNotFoundException();}
			return unmarshallRegisterAlarmResponse(mail.getBody());
		}
	} // registerAlarm

	public void registerConnection(String aURI, String aClassName, String aFilter)
		throws ClassNotFoundException, IOException
	{
		if (aURI == null || aFilter == null)
			{throw new IllegalArgumentException();}
		if (aClassName == null)
			{throw new ClassNotFoundException();}
			
		synchronized (iSync)
		{
			MIDletApplication midlet = iAMS.getMIDlet(aClassName);
			if (midlet == null)
				{throw new ClassNotFoundException();}
	
			// Check that the protocol is known and supports push connections.
			int index = aURI.indexOf(':');
		    if (index == -1) {throw new IllegalArgumentException(aURI);}
		    String protocol=aURI.substring(0,index);
		    Object connectionProtocol=GCFConnectionProtocolFinder.getConnectionProtocol(protocol);
		    if (connectionProtocol == null)
		    	{throw new ConnectionNotFoundException("unsupported protocol");}
		    try 
		    {
		    	// A protocol object that does not implement the capability checker fails the cast
		    	// and is reported as ConnectionNotFoundException, as is one without push support;
		    	// otherwise the protocol's own permission check for this URI runs before anything
		    	// is created.
		    	ConnectionCapabilitiesChecker ccc=(ConnectionCapabilitiesChecker)connectionProtocol;
		    	if (ccc.isPushSupported() == false)
		    		{throw new ConnectionNotFoundException(protocol+" does not support push connections");}
		    	else
		    		{ccc.ensurePermission(aURI);}
		    }
		    catch (ClassCastException ex) 
		    	{throw new ConnectionNotFoundException(ex.toString());}
			// Built before the permission prompt and the duplicate check, so a URI no factory
			// accepts, such as one using comm or file, fails first; the connection is only stored
			// once the MIDlet confirms.
			PushConnection pc = getFactory(aURI).makePushConnection(aClassName, aURI, aFilter);
			ensurePermission(REGISTER_CONNECTION_PERMISSION,
				REGISTER_CONNECTION_OP, new String[]{"URI", aURI, "CLASS", aClassName, "FILTER", aFilter});
	
			// A URI already in the table fails with IOException before the MIDlet is asked.
			if (iConnectionTable.getConnection(aURI) != null)
				{throw new IOException();}
	
			midlet.post(iAddress, REGISTER_CONNECTION_SUBJECT,
				marshallRegisterConnectionRequest(aURI, aFilter));
	
			InternalMail mail;
	
			// Wait for connection to be added
			mail = (InternalMail)iMailBox.getMail(true);
			// error always throws, either IllegalArgumentException or IOException depending on the
			// reply, so the table is left unchanged.
			if (mail.isError())
				{error(mail);}
	
			// Added only after a successful reply, so a refused registration leaves no entry.
			iConnectionTable.addConnection(pc);
		}
	} // registerConnection

	/**
	 * With aAvailable true, the answer comes from the suite. Otherwise it is a snapshot of every
	 * URI in the table, in Hashtable enumeration order, taken under iSync so the array size and
	 * the enumeration agree.
	 */
	public String[] listConnections(boolean aAvailable)
	{
		if (aAvailable)
		{
			return(iMIDletSuite.listAvailableConnections());
		}
		else
		{
			synchronized (iSync)
			{
				String[] connections = new String[iConnectionTable.size()];
				int i = 0;
				for (Enumeration e = iConnectionTable.getConnectionsURIs(); e.hasMoreElements(); i++)
					{connections[i] = (String)e.nextElement();}
				return connections;
			}
		}
	} // listConnections

	public boolean unregisterConnection(String aURI)
	{
		if (aURI == null){return false;}
	    synchronized (iSync)
		{
			PushConnection pc = iConnectionTable.getConnection(aURI);
		
			// A URI missing from this table but known to the suite, according to connectionExists,
			// raises SecurityException; a URI unknown to both just gives false.
			if (pc == null)
			{
				if (connectionExists(aURI))
					{throw new SecurityException();}
				else
					{return false;}
			}
		
			// Only connections registered at run time can be removed; static ones give false.
			if (!pc.isDynamic())
				{return false;}
		
			try
			{
				MIDletApplication midlet = iAMS.getMIDlet(pc.getClassName());
				midlet.post(iAddress, UNREGISTER_CONNECTION_SUBJECT, marshallURI(aURI));
				InternalMail mail;
		
				// Wait for connection to be unregistered
				mail = (InternalMail)iMailBox.getMail(true);
				// On an error reply the entry stays in the table.
				if (mail.isError())
					{return false;}
		
				iConnectionTable.removeConnection(aURI); // Ignore errors
				return true;
			}
		
			catch (IOException ioex) {return false;}
		}
	} // unregisterConnection
	
	/**
	 * Tells whether the URI's protocol has its own factory; a URI without a colon throws
	 * IllegalArgumentException.
	 */
	protected boolean factoryAvailable(String aURI)
	{
		int index = aURI.indexOf(":");
		if (index == -1)
			{throw new IllegalArgumentException();}
	
		return iFactories.containsKey(aURI.substring(0, index));
	} // factoryAvailable

	protected PushConnectionFactory getFactory(String aURI)
		throws IOException
	{
		int index = aURI.indexOf(":");
		if (index == -1)
			{throw new IllegalArgumentException();};
	
		String protocol = aURI.substring(0, index);
		PushConnectionFactory factory =
			(PushConnectionFactory)iFactories.get(protocol);
		if (factory == null)
		{
			if (protocol.equals("comm") || protocol.equals("file"))
				{throw new ConnectionNotFoundException();}
			factory = iDefaultFactory;
		}
		return factory;
	} // getFactory

	/**
	 * register() runs first, and then the factory table that registerConnection relies on is
	 * filled.
	 */
	protected void initialize()
	{
		register();
		initializeFactories();
	} // initialize

	private void initializeFactories()
	{
		iFactories.put("datagram", new DatagramPushConnectionFactory());
		iFactories.put("socket",   new SocketPushConnectionFactory());
		iFactories.put("sms",      new SMSPushConnectionFactory());
		iFactories.put("cbs",      new CBSPushConnectionFactory());
		iDefaultFactory = new GenericPushConnectionFactory();
	} // initializeFactories

	/**
	 * Asks the suite whether a registration exists for the URI, and any non-error reply means yes.
	 * It is called from unregisterConnection under iSync, so the reply is the next mail in the
	 * box. A marshalling IOException becomes an unchecked RuntimeException.
	 */
	private boolean connectionExists(String aURI)
	{
		try
		{
			iMIDletSuite.post(iAddress, CONNECTION_EXISTS_SUBJECT, marshallURI(aURI));
			InternalMail mail;
	
			// Wait for response
			mail = (InternalMail)iMailBox.getMail(true);
			return !mail.isError();
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe.toString());
		}
	} // connectionExists

	/**
	 * Always throws: a UTF-8 body equal to "ArgumentError" maps to IllegalArgumentException, and
	 * any other body maps to IOException.
	 */
	private void error(InternalMail aMail)
		throws IOException
	{
		String error = new String(aMail.getBody(), "UTF-8");
		if ("ArgumentError".equals(error))
			{throw new IllegalArgumentException();}
		else
			{throw new IOException();}
	} // error

	/**
	 * Writes the time low byte first; for aWhen 258 the bytes are 2, 1, then six zeros.
	 */
	private byte[] marshallRegisterAlarmRequest(long aWhen)
	{
		byte[] bytes = new byte[8];
		bytes[0] = (byte)(aWhen       & 0x00ff);
		bytes[1] = (byte)(aWhen >>  8 & 0x00ff);
		bytes[2] = (byte)(aWhen >> 16 & 0x00ff);
		bytes[3] = (byte)(aWhen >> 24 & 0x00ff);
		bytes[4] = (byte)(aWhen >> 32 & 0x00ff);
		bytes[5] = (byte)(aWhen >> 40 & 0x00ff);
		bytes[6] = (byte)(aWhen >> 48 & 0x00ff);
		bytes[7] = (byte)(aWhen >> 56 & 0x00ff);
		return bytes;
	} // marshallRegisterAlarmRequest

	/**
	 * Reads the 8-byte reply high byte first, so bytes 0,0,0,0,0,0,1,2 give 258; masking each byte
	 * with 0xffL keeps sign extension from setting higher bits.
	 */
	private long unmarshallRegisterAlarmResponse(byte[] aRawResponse)
	{
		return (aRawResponse[0] & 0xffL) << 56  |
						(aRawResponse[1] & 0xffL) << 48  |
						(aRawResponse[2] & 0xffL) << 40 |
						(aRawResponse[3] & 0xffL) << 32 |
						(aRawResponse[4] & 0xffL) << 24|
						(aRawResponse[5] & 0xffL) << 16 |
						(aRawResponse[6] & 0xffL) <<8  |
						(aRawResponse[7] & 0xffL);
	} // unmarshallRegisterAlarmResponse

	/**
	 * The body is the URI followed by the filter, each written by writeString.
	 */
	private byte[] marshallRegisterConnectionRequest(String aURI, String aFilter)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeString(baos, aURI);
		writeString(baos, aFilter);
		return baos.toByteArray();
	} // marshallRegisterConnectionRequest

	private byte[] marshallURI(String aURI)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeString(baos, aURI);
		return baos.toByteArray();
	} // marshallURI
}
