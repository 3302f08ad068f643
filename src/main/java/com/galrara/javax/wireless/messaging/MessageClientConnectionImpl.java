/*
 * Client side of a message connection, with the permission record supplied by subclasses.
 * newMessage creates text or binary messages, and numberOfSegments asks native code how many
 * segments a message needs. send checks the address and port, then has native code prepare the
 * message. It then fills the permission arguments with the address and segment count, checks
 * permission, and waits for the native send to finish. Receiving and listeners are refused with
 * IOException and left to the server subclass.
 */
package com.galrara.javax.wireless.messaging;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.DatagramConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.midp.runtime.Security;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public abstract class MessageClientConnectionImpl extends DatagramConnectionEndPoint implements MessageConnection
	{

	protected static final int MAX_PORT = 65535;

	private static final String MUST_BE_SERVER_MSG = "Must be Server";
	
	/**
	 * Native code already holds the message content after populateSmsData, so _send is given no
	 * bytes.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	// Ports that may not be sent to, in ascending order
	private static final int[] RESTRICTED_PORTS = { 2805, 2923, 2948, 2949, 5502, 5503, 5508,
			5511, 5512, 9200, 9201, 9202, 9203, 9207, 49996, 49999 };

	private URI iUri;
	
	private PermissionRecord iPermissionRecord;

	/**
	 * Reused across sends: each send writes the address and segment count into the slots the
	 * PermissionRecord names, and then runs the permission check on the whole array.
	 */
	public String[] iSendPermissionArgs;

	public MessageClientConnectionImpl(ConnectionSession aSession, URI aUri, int aMode)
			throws IOException
		{
		super(aSession, aUri, aMode);
		iUri = aUri;
		// getPermissionRecord runs here, during superclass construction and before subclass field
		// initializers, so an implementation cannot rely on its own instance fields.
		iPermissionRecord = getPermissionRecord();
		iSendPermissionArgs = new String[iPermissionRecord.getSendArgsTotal()];
		}

	public Message newMessage(String aType)
		{
		String address = null;
		// With no host in the connection URI, the new message has a null address, which send
		// rejects until setAddress is called.
		if (iUri.getHost().length() > 0)
			{
			address = iUri.toString();
			}
		return newMessage(aType, address);
		}

	public Message newMessage(String aType, String aAddress)
		{
		Message msg;
		// Type names are compared case sensitively, and a null aType throws NullPointerException.
		if (aType.equals("binary"))
			{
			// A timestamp of 0 marks an outgoing message, so its getTimestamp returns null.
			msg = new BinaryMessageImpl(aAddress, 0);
			}
		else if (aType.equals("text"))
			{
			msg = new TextMessageImpl(aAddress, 0);
			}
		else
			{
			throw new IllegalArgumentException("No valid message type");
			}
		return msg;
		}

	public final int numberOfSegments(Message aMsg)
		{
		MessageImpl messageImpl = getMessageImpl(aMsg);
		int numberOfSegments = 0;
		synchronized (iCloseOperation.getLock())
			{
			// A closed connection reports 0 segments.
			if (iState != CLOSED)
				{
				numberOfSegments = messageImpl.populateSmsData(iNativePeerHandle,
						MessageImpl.DATA_POPULATION_SEGMENTS_QUERY);
				}
			}
		// A negative native result is reported as 0 segments rather than thrown.
		if (numberOfSegments < 0)
			{
			numberOfSegments = 0;
			}
		return numberOfSegments;
		}

	public void send(Message aMsg)
		throws IOException, InterruptedIOException
		{
		final String address = aMsg.getAddress();
		if (address == null)
			{
			throw new IllegalArgumentException("No address");
			}
		final URI uri = new URI(address);
		if ("".equals(uri.getHost()))
			{
			throw new IllegalArgumentException("No host");
			}

		// An empty port skips every port check, and a non-numeric port throws
		// NumberFormatException from parseInt.
		String port = uri.getPort();
		if (port.length() > 0)
			{
			int portVal = Integer.parseInt(port);
			if (portVal < 0 || portVal > MAX_PORT)
				{
				throw new IllegalArgumentException("port range");
				}
			// Because RESTRICTED_PORTS is ascending, the scan stops at the first larger entry. For
			// example, port 5000 checks 2805, 2923, 2948 and 2949, then breaks at 5502. Ports
			// below the first entry skip the scan entirely.
			if (portVal >= RESTRICTED_PORTS[0])
				{
				for (int p = 0, length = RESTRICTED_PORTS.length; p < length; ++p)
					{
					int restrictedPort = RESTRICTED_PORTS[p];
					if (portVal == restrictedPort)
						{
						throw new SecurityException("Restricted port");
						}
					else if (portVal < restrictedPort)
						{
						break;
						}
					}
				}
			}

		MessageImpl messageImpl = getMessageImpl(aMsg);

		// Locks are taken as write lock, then write operation, then close lock. The close lock is
		// held from ensureOpen through _send.
		synchronized (iWriteOperation.getLock())
			{
			synchronized (iWriteOperation)
				{
				synchronized (iCloseOperation.getLock())
					{
					ensureOpen();
					// The address must be in its slot before checkSecurity, which receives the
					// whole argument array.
					iSendPermissionArgs[iPermissionRecord.getSendArgsUriIndex()] = address;
					int numberOfSegments = messageImpl.populateSmsData(iNativePeerHandle,
							MessageImpl.DATA_POPULATION_SENDING);
					if (numberOfSegments < 0)
						{
						// -40 is reported as a too-big message, an illegal argument, rather than a
						// general native error.
						if (numberOfSegments == -40)
							{
							throw new IllegalArgumentException("Message too big");
							}
							
						NativeError.check(numberOfSegments);
						}
					iSendPermissionArgs[iPermissionRecord.getSendArgsSegmentsIndex()] = Integer
							.toString(numberOfSegments);
					checkSecurity(iPermissionRecord.getSendPerm(), iSendPermissionArgs);
					// The wait for completion happens after the close lock is released, and the
					// final outcome comes from the write operation's result.
					int status = _send(iNativePeerHandle,
							EMPTY_BYTE_ARRAY, 0, 0, address);
					checkError(status);
					}
				iWriteOperation.waitForCompletion();
				}
			checkError(iWriteOperation.getResult());
			}
		}

	public void setMessageListener(MessageListener aListener)
		throws IOException
		{
		throw new IOException(MUST_BE_SERVER_MSG);
		}

	public Message receive()
		throws IOException, InterruptedIOException
		{
		throw new IOException(MUST_BE_SERVER_MSG);
		}

	/**
	 * Map an interface Message object to the corresponding MessageImpl object.
	 *
	 * Throw IllegalArgumentException if the Message object is not valid.
	 *
	 * @param aMessage
	 *           Message object (e.g. BinaryMessage or TextMessage).
	 *
	 * @return The corresponding MessageImpl object.
	 */
	public static MessageImpl getMessageImpl(Message aMessage)
		{
		MessageImpl messageImpl = null;
		try
			{
			// A null message casts to null and is returned as is.
			messageImpl = (MessageImpl) aMessage;
			}
		catch (ClassCastException ex)
			{
			throw new IllegalArgumentException("Not from newMessage()");
			}
		return messageImpl;
		}

	protected static void checkSecurity(String aPermission, String[] aPermissionArgs)
		{
		// The permission name is passed as both of the first two arguments.
		Security.ensurePermission(aPermission, aPermission, aPermissionArgs);
		}
		
	/**
	 * Called from the constructor; it supplies the permission names and argument slots used by
	 * send and receive.
	 */
	abstract protected PermissionRecord getPermissionRecord();

	}
