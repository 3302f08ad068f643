/*
 * Mail whose fields are converted to and from byte arrays with Data streams. read expects an int
 * of flags, three length-prefixed strings and a length-prefixed body, and checks each length
 * against the bytes left. write emits the flags, the three strings and the raw body. The flag bits
 * mark a reply or an error.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class InternalMail
             extends Mail
{
	public String getSubject()
	{
		return iSubject;
	}

	InternalMail(String aTo,String aFrom,String aSubject,byte[] aBody)
	{
		iTo = aTo;
		iFrom = aFrom;
		iSubject = aSubject;
		iBody = aBody;
	}

	InternalMail()
	{
	}

	/**
	 * On IOException the trace is printed and this object is returned; fields after the failing
	 * one keep their previous values.
	 */
	InternalMail read(byte[] aBuffer)
	{
		try
		{
			DataInputStream input = new DataInputStream(
				                        new ByteArrayInputStream(aBuffer));
			iFlags = readFlags(input);
			iTo = readString(input);
			iFrom = readString(input);
			iSubject = readString(input);
			iBody = readBytes(input);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}
		return this;
	}

	boolean isError()
	{
		// The bits are independent: flags of 3 make both isReply and isError true.
		return (iFlags & ERROR_FLAG) != 0;
	}

	boolean isReply()
	{
		return (iFlags & REPLY_FLAG) != 0;
	}

	byte[] write()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(baos);
			output.writeInt(iFlags);
			// Null strings are written as empty ones, with a length prefix of 0.
			writeString(output,iTo != null ? iTo : "");
			writeString(output,iFrom != null ? iFrom : "");
			writeString(output,iSubject != null ? iSubject : "");
			output.write(iBody != null ? iBody : Arrays.EMPTY_BYTE_ARRAY);
			output.close();
			return baos.toByteArray();
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}
		// Reached only when writing fails, so callers then get null.
		return null;
	}

	private byte[] readBytes(DataInput aInput)
	                               throws IOException
	{
		int length = aInput.readInt();
		// A length of 0 or less gives the shared empty array and reads nothing further.
		if (length > 0)
		{
			checkLength(aInput,length,1);
			byte[] bytes = new byte[length];
			aInput.readFully(bytes);
			return bytes;
		}
		return Arrays.EMPTY_BYTE_ARRAY;
	}

	private int readFlags(DataInput aInput)
	                               throws IOException
	{
		return aInput.readInt();
	}

	private String readString(DataInput aInput)
	                           throws IOException
	{
		int length = checkLength(aInput,aInput.readInt(),2);
		char[] chars = new char[length];
		for (int i = 0;i < length;i++)
			chars[i] = aInput.readChar();
		return new String(chars);
	}

	private int checkLength(DataInput aInput,int aLength,int aUnitSize)
	                         throws IOException
	{
		if (aLength < 0)
			throw new IOException();
		// Checks the count against available() before allocating. For example, 10 chars with 15
		// bytes left fails, since 15 / 2 = 7.
		if (aInput instanceof InputStream &&
			aLength > ((InputStream) aInput).available() / aUnitSize)
			throw new IOException();
		return aLength;
	}

	private void writeString(DataOutput aOutput,String aString)
	                          throws IOException
	{
		int length = aString.length();
		aOutput.writeInt(length);
		for (int i = 0;i < length;i++)
		{
			char c = aString.charAt(i);
			// Each char is written as its low byte and then its high byte.
			aOutput.write(c & 0xff);
			aOutput.write((c >> 8) & 0xff);
		}
	}

	private int iFlags;
	private String iSubject;
	private static final int REPLY_FLAG = 1,ERROR_FLAG = 2;
}
