package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

final class SetPathRequest extends Request
	{

	/**
	 * The flags.
	 */
	private int iFlags;

	/**
	 * Whether to back up before setting the path.
	 */
	private boolean iBackup;

	/**
	 * Whether to create a directory if it doesn't exist.
	 */
	private boolean iCreate;

	/**
	 * The constants field.
	 */
	private int iConstants;

	/**
	 * The format of the SetPath request packet header.
	 * 
	 * 1 byte opcode, 2 byte length, 1 byte flags, 1 byte constants.
	 */
	private static final int HEADER_LENGTH = 5;
	
	/**
	 * Encodes the OBEX SetPath flag byte: bit 0 set means back up a level, bit 1 set means do not
	 * create the folder, so create=true leaves bit 1 clear.
	 */
	SetPathRequest(int aMaxLength, boolean aBackupFlag, boolean aCreateFlag, Header aConnectionIdHeader, RequestHeaders aHeaders)
		throws IOException
		{
		super(aMaxLength, OBEXConnection.SET_PATH, aConnectionIdHeader, aHeaders);
		iFlags |= (aBackupFlag ? 1 : 0);
		iFlags |= (aCreateFlag ? 0 : 2);
		}
	
	public boolean backup()
		{
		return iBackup;
		}
		
	public boolean create()
		{
		return iCreate;
		}
		
	SetPathRequest(int aMaxLength, int aOperation)
		{
		super(aMaxLength, aOperation);
		}
		
	/**
	 * Parses the body after the opcode; the packet length covers the whole packet, so the headers
	 * get iLength minus the 5 fixed bytes.
	 */
	protected void read(DataInput aInput)
		throws IOException
		{
		iLength = readLength(aInput);
		if (iLength < HEADER_LENGTH)
			{
			throw new IOException("Invalid packet length");
			}
		iFlags = aInput.readUnsignedByte();
		iBackup = (iFlags & 0x01) != 0;
		// A clear bit 1 means create, the inverse of the backup bit.
		iCreate = (iFlags & 0x02) == 0;
		iConstants = aInput.readUnsignedByte();
		iHeaders = new RequestHeaders();
		iHeaders.read(aInput, iLength - HEADER_LENGTH);
		}
		
	protected void write(DataOutput aOutput)
		throws IOException
		{
		aOutput.writeByte(iOperation);
		aOutput.writeShort(iLength);
		aOutput.writeByte(iFlags);
		aOutput.writeByte(iConstants);
		iHeaders.write(aOutput);
		}
		
	protected int getHeaderLength()
		{
		return HEADER_LENGTH;
		}

	}
