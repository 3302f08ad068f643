/*
 * Time header whose bytes use the 15 character layout built by TimeHeaderUtils, while its value is
 * a Calendar.
 */
package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;

import javax.obex.HeaderSet;

final class TimeISO8601 extends ByteSequenceHeader
	{

	Calendar iCalendar = null;

	TimeISO8601(Calendar aTime)
		{
		super(HeaderSet.TIME_ISO_8601, TimeHeaderUtils.makeBytes(aTime));
		iCalendar = aTime;
		}

	TimeISO8601()
		{
		super(HeaderSet.TIME_ISO_8601);
		}

	Object readValue(DataInput aInput)
		throws IOException
		{
		return TimeHeaderUtils.makeCalendar((byte[]) super.readValue(aInput));
		}

	/**
	 * A header built from a Calendar returns that same object; any other header parses a new
	 * Calendar from iBytes on every call.
	 */
	protected Object getValue()
		{
		if (iCalendar != null)
			{
			return iCalendar;
			}
		return TimeHeaderUtils.makeCalendar(iBytes);
		}

	}
