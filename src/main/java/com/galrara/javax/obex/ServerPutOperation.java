/*
 * Server side of a PUT: the operation is built from the first packet's headers, and each packet
 * ServerConnection.continueOperation passes in reaches handleRequest. That stores the packet's
 * body headers and answers continue until a packet with the final bit arrives, then answers
 * success.
 */
package com.galrara.javax.obex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the server put operation.
 * 
 */
  final class ServerPutOperation extends ServerOperation implements ByteSource
{


	ServerPutOperation(ServerConnection aConnection, int aOperation, int aConnectionState, RequestHeaders aRequestHeaders, int aMaxPacketLength) throws IOException
	{
		super(aConnection, aOperation, aConnectionState, aRequestHeaders, aMaxPacketLength);

	}

	public ByteSource getSource()
	{
		return this;	
	}

	public void streamClosed(InputStream stream) throws java.io.IOException
	{
	}

	protected Response handleRequest(Request aRequest) throws IOException
	{
		DEBUG.println("+ ServerPutOperation. handleRequest :  aRequest" + aRequest );

		int rc = 0;
		int requestedOperation = aRequest.getOperation();
		// Example: PUT (2) stores its body and answers continue; PUT|FINAL (130) stores the last
		// part, sets iCompleted and answers success.
		if(requestedOperation == iOperation || requestedOperation == (iOperation | OBEXConnection.FINAL))
		{
			//There must be a new request with the same operation 
			iHeadersIn = aRequest.getHeaders();			
			//Store any data.
			getBodyHeaders(iHeadersIn);
			if(requestedOperation == (iOperation | OBEXConnection.FINAL))
			{
				DEBUG.println("+ ServerPutOperation. handleRequest :  COMPLETED FINAL BIT SET");
				iCompleted = true;
			}
			rc = iCompleted ? OBEX.RC_SUCCESS_FINAL : OBEX.RC_CONTINUE_FINAL; 
		}
		else if(requestedOperation == OBEXConnection.ABORT)
		{
			//Set the parent connection state to let it recover
			rc = OBEX.RC_SUCCESS_FINAL;
		
			// An abort returns the connection to CONNECTED and closes this operation, answered
			// with success.
			super.iServerConnection.setState(OBEXConnection.CONNECTED);
			close();
		}
		else
		{
			rc = OBEX.RC_FORBIDDEN_FINAL;
		}
		DEBUG.println("-  ServerPutOperation. handleRequest RC: " + rc);
		Header connid = null;
		// Without headers from the handler, a new empty set is made and kept for later responses.
		if(iHeadersOut== null)
		{
			iHeadersOut = new ResponseHeaders(rc);
		}
		// These responses carry no connection id header.
		return new Response(iMaxPacketLength, rc, connid, (ResponseHeaders)iHeadersOut);
	}


}
