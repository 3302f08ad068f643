package com.galrara.javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the server get operation.
 * 
 */
 final class ServerGetOperation extends ServerOperation implements ByteSink, ByteSource
{


 	/**
 	 * The send buffer is one packet long, so a single response never carries more body than
 	 * iMaxPacketLength.
 	 */
 	ServerGetOperation(ServerConnection aConnection, int aOperation, int aConnectionState, RequestHeaders aRequestHeaders, int aMaxPacketLength) throws IOException
 	{
  		super(aConnection, aOperation, aConnectionState, aRequestHeaders, aMaxPacketLength);
  		iBuffer = new byte[iMaxPacketLength];
 	}


	protected  Response handleRequest(Request aRequest) throws IOException
	{
		DEBUG.println("ServerGetOperation.handleRequest");

		int requestedOperation = aRequest.getOperation();
		DEBUG.println("operation == " + iOperation);
		DEBUG.println("requestedOperation == " + requestedOperation);

		// Only the final-bit form of the GET opcode continues the transfer. A bare GET is answered
		// with 195.
		if((iOperation | OBEXConnection.FINAL) == requestedOperation)
		{
			
			ResponseHeaders headers ;
			if(iHeadersOut == null)
			{
				headers = new ResponseHeaders(0);

			}
			else
			{
				headers = (ResponseHeaders)iHeadersOut;
				iHeadersOut = null;
			}

			int bytesToSend = iNoBytesToSend;

			//Headers not yet sent share the packet, and the body gives up room for them
			if(bytesToSend > iCapacity - headers.getLength())
			{
				bytesToSend = iCapacity - headers.getLength();
			}
			// Only the packet that takes the last bytes of a closed stream is final
			boolean last = iCompleted && bytesToSend == iNoBytesInBuffer;

			// 73 = end of body, 72 = body
			headers.append(new ByteSequenceHeader(( last ? Header.END_BODY_ID : Header.BODY_ID), iBuffer, iSendOffSet, bytesToSend));
			iNoBytesInBuffer -= bytesToSend;
			iSendOffSet += bytesToSend;
			//Send the bytes that it has.
			int rc = last ? OBEX.RC_SUCCESS_FINAL : OBEX.RC_CONTINUE_FINAL;
			
			return new Response(iMaxPacketLength, rc, headers);
		}			
		else if(requestedOperation == OBEXConnection.ABORT)
		{
			//Set the parent connection state to let it recover
		
			super.iServerConnection.setState(OBEXConnection.CONNECTED);
			close();
			return new Response(iMaxPacketLength, OBEX.RC_SUCCESS_FINAL);
		}
		else
		{
			// There has already been a request
			
			return new Response(iMaxPacketLength,OBEX.RC_FORBIDDEN_FINAL);
		}
	}

	public void streamClosed(OutputStream aStream) throws IOException
	{
		//Must have been closed for this to be called
		DEBUG.println("ServergetOperation.streamClosed");

		//Now send all bytes left, the last packet final; a request is pending even when none are
		//left, since the packets already sent were answered by further requests
		synchronized(iStreamConnetionState)
		{
			iCompleted = true;
			if(iBuffer == null)
			{
				iBuffer = new byte[0];
			}
			do
			{
				iNoBytesToSend = iNoBytesInBuffer;
				continueOperation();
			}
			while(iNoBytesInBuffer > 0);
		}
	}
	
	public void streamClosed(InputStream aStream) throws IOException
	{
	}
	
	public ByteSink getSink()
	{
		return this;
	}
	
	public ByteSource getSource()
	{
		return this;
	}


 }
