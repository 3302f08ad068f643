/*
 * Common base of outgoing and received messages: it keeps the address and timestamp and leaves the
 * type and native data population to subclasses.
 */
package com.galrara.javax.wireless.messaging;

import java.util.Date;

import javax.wireless.messaging.Message;

public abstract class MessageImpl implements Message
	{

	public static final int MESSAGE_TYPE_TEXT = 0;

	public static final int MESSAGE_TYPE_BINARY = 1;

	/**
	 * Usage codes for populateSmsData: a segment count query, or preparation for sending.
	 */
	public static final int DATA_POPULATION_SEGMENTS_QUERY = 0;

	public static final int DATA_POPULATION_SENDING = 1;

	private String iAddress;

	private final long iTimestamp;

	MessageImpl(String aAddress, long aTimestamp)
		{
		iAddress = aAddress;
		iTimestamp = aTimestamp;
		}

	public final String getAddress()
		{
		return iAddress;
		}

	public final void setAddress(String aAddress)
		{
		iAddress = aAddress;
		}

	public final Date getTimestamp()
		{
		Date timestamp;
		// Messages made by newMessage carry 0 and so report null; received messages carry the
		// native timestamp.
		if (iTimestamp == 0)
			{
			timestamp = null; // On send
			}
		else
			{
			timestamp = new Date(iTimestamp);
			}
		return timestamp;
		}

	public abstract int getType();

	public abstract int populateSmsData(int aNativePeerHandle, int aUsage);

	}
