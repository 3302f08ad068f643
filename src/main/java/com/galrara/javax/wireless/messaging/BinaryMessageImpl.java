/*
 * Binary message holding a byte payload, which it passes together with its address to native code
 * to count or prepare SMS segments.
 */
package com.galrara.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;

import javax.wireless.messaging.BinaryMessage;

public final class BinaryMessageImpl extends MessageImpl implements BinaryMessage
	{
	
	// Load the native messaging library
	static
	    {
	    VmPort.getInstance().System_loadLibrary("j9_23_wma");
		}
	
	/**
	 * The array is stored and returned by reference in both directions, and is null until it is
	 * set.
	 */
	private byte[] iPayload;

	public BinaryMessageImpl(String aAddress, long aTimestamp)
		{
		super(aAddress, aTimestamp);
		}

	public byte[] getPayloadData()
		{
		return iPayload;
		}

	public void setPayloadData(byte[] aData)
		{
		iPayload = aData;
		}
	public int getType()
	    {
	    return MESSAGE_TYPE_BINARY;
	    }

	/**
	 * aUsage is one of the MessageImpl DATA_POPULATION codes; callers treat a negative result as
	 * an error.
	 */
	public int populateSmsData(int aNativePeerHandle, int aUsage)
		{
		return _populateBinarySmsData(aNativePeerHandle, aUsage, getAddress(), iPayload);
		}
	
	private native int _populateBinarySmsData(int aNativePeerHandle, int aUsage, String aAddress, byte[] aPayload);

	}
