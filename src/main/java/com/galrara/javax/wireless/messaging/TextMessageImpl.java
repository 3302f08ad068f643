package com.galrara.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;

import javax.wireless.messaging.TextMessage;

/**
 * Text SMS message whose payload is handed to native code when segments are counted or the
 * message is sent.
 */
public final class TextMessageImpl extends MessageImpl implements TextMessage
	{

	// Load the native messaging library
	static
	    {
	    // Loaded when the class is first used, before any native method can be called.
	    VmPort.getInstance().System_loadLibrary("j9_23_wma");
		}

	private String iPayload;

	public TextMessageImpl(String aAddress, long aTimestamp)
		{
		super(aAddress, aTimestamp);
		}

	public String getPayloadText()
		{
		return iPayload;
		}

	public void setPayloadText(String aData)
		{
		iPayload = aData;
		}

	public int getType()
	    {
	    return MESSAGE_TYPE_TEXT;
	    }

	/**
	 * aUsage selects segment counting (0) or sending (1); the return value is a segment count, or
	 * a negative native error code.
	 */
	public int populateSmsData(int aNativePeerHandle, int aUsage)
		{
		// Passes the payload as it stands, which is null if setPayloadText was never called,
		// together with the current address.
		return _populateTextSmsData(aNativePeerHandle, aUsage, getAddress(), iPayload);
		}

	private native int _populateTextSmsData(int aNativePeerHandle, int aUsage, String aAddress, String aPayload);

	}
