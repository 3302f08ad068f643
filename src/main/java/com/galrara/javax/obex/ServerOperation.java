package com.galrara.javax.obex;

import java.io.IOException;

import javax.obex.HeaderSet;

/**
 * Implements the defualt server operation.
 * 
 */
abstract class ServerOperation extends Operation
{
	protected ServerConnection iServerConnection;

	protected ServerOperation(ServerConnection aConnection, int aOperation, int aConnectionState, RequestHeaders aRequestHeaders, int aMaxPacketLength) throws IOException
	{
		super(aMaxPacketLength, aOperation, aConnectionState);
		iServerConnection = aConnection;

		// iHeadersIn must not be null here, because the type and length headers are read from it
		// right away.
		super.iHeadersIn = aRequestHeaders;
		// 66 = type header, 195 = length header
		super.iType = (String)super.iHeadersIn.getHeader(HeaderSet.TYPE);
		Long length = (Long)super.iHeadersIn.getHeader(HeaderSet.LENGTH);
		if(length != null)
		{
			super.iLength = length.longValue();
		}
	}


	abstract protected Response handleRequest(Request aRequest) throws IOException;

	public void close() throws IOException
	{
		super.close();
	}
	
	/**
	 * Server operations cannot be aborted from this side, so any call fails with an IOException.
	 */
	final public void abort() throws IOException
	{
		throw new IOException();
	}

	final public HeaderSet getReceivedHeaders() throws IOException
	{
		ensureOpen();
		return super.iHeadersIn;
	}

	final public int getResponseCode() throws IOException
	{
		ensureOpen();
		// Response codes are produced by this side, so there is none to report.
		return 0;//Not applicable on the server side
	}


	protected void continueOperation() throws IOException
	{
		iServerConnection.continueOperation(this);
	}

}
