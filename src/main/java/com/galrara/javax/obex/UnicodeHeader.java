package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

final class UnicodeHeader extends Header
	{

	/**
	 * The string value.
	 */
	protected String iStringValue;

	/**
	 * The header type bits of a Unicode header.
	 */
	static final int TYPE_BITS = 0x00;

	UnicodeHeader(int aId)
		{
		super(aId);
		}

	UnicodeHeader(int aId, String aString)
		{
		super(aId, length(aString), aString);
		iStringValue = aString;
		}

	/**
	 * Length covers the 1 byte id, the 2 byte length, UTF-16 chars and a 2 byte null terminator;
	 * e.g. "ab" gives 3+4+2=9 and (9-3)/2-1 = 2 chars.
	 */
	Object readValue(DataInput aInput)
		throws IOException
		{
		iLength = aInput.readUnsignedShort();
		if (iLength == 3)
			{
			// An empty header carries no characters and no terminator
			iStringValue = "";
			return iStringValue;
			}
		// Anything from 0 to 4 other than the empty form of 3 cannot hold even the terminator.
		if (iLength < 5)
			{
			throw new IOException("Invalid header length");
			}
		int stringLength = (iLength - 3) / 2 - 1;
		StringBuffer buffer = new StringBuffer(stringLength);
		for (int i = 0; i < stringLength; ++i)
			{
			buffer.append(aInput.readChar());
			}
		// Dump null terminator
		aInput.readUnsignedShort();
		iStringValue = buffer.toString();
		return iStringValue;
		}

	void writeValue(DataOutput aOutput)
		throws IOException
		{
		aOutput.writeShort(iLength);
		int stringLength = iStringValue.length();
		for (int i = 0; i < stringLength; ++i)
			{
			aOutput.writeShort((int) (iStringValue.charAt(i)));
			}
		// Write null terminator
		aOutput.writeShort(0);
		}

	/**
	 * Example: "abc" gives 3 + 6 + 2 = 11.
	 */
	private static int length(String aString)
		{
		// Accounts for terminator bytes and the 1 byte header and 2 bytes length fields.
		return 3 + aString.length() * 2 + 2;
		}

	}
