package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;

/**
 * Time header with id 0x44; the value is kept both as bytes and, when built locally, as the
 * calendar.
 */
final class TimeISO8601 extends ByteSequenceHeader
	{

	Calendar iCalendar = null;

	TimeISO8601(Calendar aTime)
		{
		super(0x44, TimeHeaderUtils.makeBytes(aTime));
		iCalendar = aTime;
		}

	TimeISO8601()
		{
		super(0x44);
		}

	Object readValue(DataInput aInput)
		throws IOException
		{
		return TimeHeaderUtils.makeCalendar((byte[]) super.readValue(aInput));
		}

	protected Object getValue()
		{
		if (iCalendar != null)
			{
			return iCalendar;
			}
		// Received headers have no calendar, so the value is rebuilt from the raw bytes on every
		// call.
		return TimeHeaderUtils.makeCalendar(iBytes);
		}

	}
