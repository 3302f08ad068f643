/*
 * Adds receiving to the client connection. readCompleteCallback records how many messages are
 * queued and how many listener notifications are owed. receive waits until that count is nonzero,
 * retrieves one message from native code and lowers the count. A listener thread started by the
 * constructor delivers the owed notifications each time it is woken, until close wakes it for the
 * last time. The counts and the listener are guarded by the iReadOperation monitor.
 */
package com.galrara.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.util.CompletionMonitor;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Server side of a message connection. Provides a blocking receive( ) method and a non-blocking setMessageListener( )
 * method to listen for messages.
 */
public abstract class MessageServerConnectionImpl extends MessageClientConnectionImpl implements
		Runnable
	{

	// Load the native messaging library
	static
	    {
	    VmPort.getInstance().System_loadLibrary("j9_23_wma");
		}
	
	private MessageListener iListener;

	private Thread iListenerExecutor;

	private CompletionMonitor iListenerExecutorOperation;

	/**
	 * Queued message count as last reported by native code, lowered by one on each receive.
	 */
	private int iMessagesOnQueue;

	/**
	 * Notifications owed to the listener; it is lowered only by the listener thread, after each
	 * notifyIncomingMessage call.
	 */
	private int iListenerNotificationsToMake;

	/**
	 * Field initializers run after the superclass constructor, so this repeats the lookup already
	 * made there.
	 */
	private PermissionRecord iPermissionRecord = getPermissionRecord();

	public MessageServerConnectionImpl(ConnectionSession aSession, URI aUri, int aMode)
			throws IOException
		{		
		super(aSession, aUri, aMode);
		iListenerExecutorOperation = new CompletionMonitor();
		// The listener thread starts at construction and runs until the connection is closed.
		iListenerExecutor = new Thread(this);
		iListenerExecutor.start();
		}

	public void close()
		throws IOException
		{
		// Waking the listener thread after closing lets it see CLOSED and end.
		super.close();
		iListenerExecutorOperation.notifyCompleted();
		}

	public void setMessageListener(MessageListener aListener)
		throws IOException
		{
		ensureOpen();
		checkSecurity(iPermissionRecord.getReceivePerm(), null);
		synchronized (iReadOperation)
			{
			iListener = aListener;
			if (aListener != null)
				{
				// A newly set listener is owed one notification per message already queued; for
				// example, 3 queued messages give 3 calls. Setting null leaves the count
				// unchanged, but run then skips delivery.
				iListenerNotificationsToMake = iMessagesOnQueue;
				iListenerExecutorOperation.notifyCompleted();
				}
			}
		}

	public Message receive()
		throws IOException, InterruptedIOException
		{
		Message msg;
		checkSecurity(iPermissionRecord.getReceivePerm(), null);
		synchronized (iReadOperation.getLock())
			{
			synchronized (iReadOperation)
				{
				ensureOpen();
				// If messages are already queued, the wait is skipped; otherwise a failed read
				// status ends receive through checkError.
				if (iMessagesOnQueue == 0)
					{
					iReadOperation.waitForCompletion();
					checkError(iReadOperation.getResult());
					}
				synchronized (iCloseOperation.getLock())
					{
					ensureOpen();
					// The checked result is the message type, which createReceivedMessage compares
					// with MESSAGE_TYPE_TEXT.
					int messageType = checkError(_retrieveMessage(iNativePeerHandle));
					iRemoteAddressReceived = (String) NativeError
							.checkOOM(_getRefreshedRemoteHostAddress(iNativePeerHandle));
					msg = createReceivedMessage(messageType);
					}
				// Lowered after retrieval, outside the close lock but still under the
				// iReadOperation monitor.
				--iMessagesOnQueue;
				}
			}
		return msg;
		}

	private Message createReceivedMessage(int aMessageType)
		throws IOException
		{
		long timestamp = _getTimestamp(iNativePeerHandle);
		Message message = null;
		// Any type other than text becomes a binary message.
		if (aMessageType == MessageImpl.MESSAGE_TYPE_TEXT)
			{
			String text = (String) NativeError.checkOOM(_getData(iNativePeerHandle));
			TextMessage textMessage = new TextMessageImpl(iRemoteAddressReceived, timestamp);
			textMessage.setPayloadText(text);
			message = textMessage;
			}
		else
			{
			byte[] data = (byte[]) NativeError.checkOOM(_getData(iNativePeerHandle));
			BinaryMessage binaryMessage = new BinaryMessageImpl(iRemoteAddressReceived, timestamp);
			binaryMessage.setPayloadData(data);
			message = binaryMessage;
			}
		return message;
		}

	private native Object _getData(int aPeerHandle);

	private native long _getTimestamp(int aPeerHandle);

	/**
	 * A non-negative aStatus is the new queue size; for example, 2 queued and a status of 5 adds 3
	 * owed notifications. Every status, negative ones included, is passed to the read operation so
	 * that a waiting receive wakes.
	 */
	protected void readCompleteCallback(int aStatus)
		{
		synchronized (iReadOperation)
			{
			if (aStatus >= 0)
				{
				int newMessages = aStatus - iMessagesOnQueue;
				iListenerNotificationsToMake += newMessages;
				iMessagesOnQueue = aStatus;
				if (iListener != null)
					{
					iListenerExecutorOperation.notifyCompleted();
					}
				}
			iReadOperation.notifyCompleted(aStatus);
			}
		}
		
	/**
	 * CLOSED is checked both before and after waiting, so a close during the wait ends the thread
	 * without any further notifications.
	 */
	public void run()
		{
		boolean shouldExit = false;
		while (true)
			{
			synchronized (iCloseOperation.getLock())
				{
				shouldExit = (iState == CLOSED);
				}
			if (shouldExit)
				{
				break;
				}
			iListenerExecutorOperation.waitForCompletion();
			synchronized (iCloseOperation.getLock())
				{
				shouldExit = (iState == CLOSED);
				}
			if (shouldExit)
				{
				break;
				}
			synchronized (iReadOperation)
				{
				if (iListener != null)
					{
					// Listener callbacks run while the iReadOperation monitor is held, so receive,
					// setMessageListener and readCompleteCallback block until they return.
					while (iListenerNotificationsToMake > 0)
						{
						iListener.notifyIncomingMessage(this);
						--iListenerNotificationsToMake;
						}
					}
				}
			}
		}

	private native int _retrieveMessage(int aPeerHandle);

	private native String _getRefreshedRemoteHostAddress(int aPeerHandle);

	}
