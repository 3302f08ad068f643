package com.galrara.javax.obex;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class TimeHeaderUtils
	{

	/**
	 * The minimum length of the bytes array.
	 */
	private static final int MIN_LENGTH = 15;

	/**
	 * The maximum length of the bytes array.
	 */
	private static final int MAX_LENGTH = 16;

	/**
	 * Writes aValue as ASCII decimal into aWidth bytes; single digits become two, e.g. 7 gives
	 * "07". Wider values are not padded, so a year must already have 4 digits.
	 */
	static void appendInt(byte[] aBytes, int aValue, int aWidth, int aOffset)
		{
		Integer value = new Integer(aValue);
		String string = value.toString();
		byte[] bytes = string.getBytes();
		if (bytes.length == 1)
			{
			byte[] padded = new byte[2];
			System.arraycopy(bytes, 0, padded, 1, 1);
			padded[0] = (byte) '0';
			bytes = null;
			bytes = padded;
			}
		for (int ii = 0; ii < aWidth; ii++)
			{
			aBytes[aOffset + ii] = bytes[ii];
			}
		}

	/**
	 * Throws NumberFormatException if the bytes are not decimal digits.
	 */
	static int intFromBytes(byte[] aBytes, int aOffset, int aWidth)
		{
		String string = new String(aBytes, aOffset, aWidth);
		return Integer.valueOf(string).intValue();
		}

	/**
	 * Builds "YYYYMMDDTHHMMSS", e.g. 2009-03-07 14:05:09 gives "20090307T140509": 15 bytes, local
	 * time with no time zone marker.
	 */
	static byte[] makeBytes(Calendar aTime)
		{
		byte[] bytes = new byte[MIN_LENGTH];
		int offset = 0;
		appendInt(bytes, aTime.get(Calendar.YEAR), 4, offset);
		offset += 4;
		// Calendar months are zero based, ISO 8601 months start at 1
		appendInt(bytes, aTime.get(Calendar.MONTH) + 1, 2, offset);
		offset += 2;
		appendInt(bytes, aTime.get(Calendar.DATE), 2, offset);
		offset += 2;
		bytes[offset] = (byte) 'T';
		offset += 1;
		appendInt(bytes, aTime.get(Calendar.HOUR_OF_DAY), 2, offset);
		offset += 2;
		appendInt(bytes, aTime.get(Calendar.MINUTE), 2, offset);
		offset += 2;
		appendInt(bytes, aTime.get(Calendar.SECOND), 2, offset);
		return bytes;
		}

	static Calendar makeCalendar(long aLong)
		{
		Date date = new Date(aLong);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
		}

	/**
	 * Reads the same 15 character layout in the default calendar's time zone, or in UTC when a
	 * 16th character 'Z' follows; the millisecond field is 0.
	 */
	static Calendar makeCalendar(byte[] aBytes)
		{
		Calendar time = (aBytes.length == MAX_LENGTH && aBytes[MIN_LENGTH] == 'Z')
			? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		time.set(Calendar.MILLISECOND, 0);
		int offset = 0;
		time.set(Calendar.YEAR, intFromBytes(aBytes, offset, 4));
		offset += 4;
		// ISO 8601 months start at 1, Calendar months are zero based
		time.set(Calendar.MONTH, intFromBytes(aBytes, offset, 2) - 1);
		offset += 2;
		time.set(Calendar.DATE, intFromBytes(aBytes, offset, 2));
		offset += 2;
		// Skip the 'T' separator
		offset++;
		time.set(Calendar.HOUR_OF_DAY, intFromBytes(aBytes, offset, 2));
		offset += 2;
		time.set(Calendar.MINUTE, intFromBytes(aBytes, offset, 2));
		offset += 2;
		time.set(Calendar.SECOND, intFromBytes(aBytes, offset, 2));
		return time;
		}

	}
