/*
 * Runs the server side of an OBEX session over a stream connection: a worker thread reads each
 * request packet, checks its authentication, dispatches it by connection state to connect, put,
 * get, delete, set-path or disconnect handling that calls the application's request handler, then
 * adds pending authentication challenges and writes the response. waitForConnection must be called
 * first; it reads the first request on the caller's thread and then starts the loop. Put and get
 * operations built here call back into continueOperation, on the loop's own thread, nested inside
 * the handler call, to read further packets and write interim responses. They share
 * iCurrentRequest and iCurrentResponse with the loop.
 */
package com.galrara.javax.obex;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;

/**
 * Implements the server connection.
 * 
 */
 
public final class ServerConnection extends OBEXConnection implements Connection, Runnable
{


    /*
    ;*******************************************************************
    ;
    ; MEMBER DATA
    ;
    ;*******************************************************************
    */
	private ServerRequestHandler iServerReqHandler;

	/**
	 * Request being handled. waitForConnection sets it for the first packet, and the loop or
	 * continueOperation set it afterwards; it is cleared to null once its response is written or
	 * an operation has consumed it.
	 */
	private Request iCurrentRequest;
	
	/**
	 * Response the loop writes next. Null means no handler built one, so the loop answers
	 * forbidden; continueOperation may also park a final success here for get to return.
	 */
	private Response iCurrentResponse;
	
	/**
	 * Set by put for a non-final PUT with neither body nor end-of-body header; the first
	 * continueOperation then sends a continue response to ask for the body and clears it.
	 */
	private boolean iRequestBody = false;
	
	/**
	 * True only for the first pass of the run loop, which must use the request waitForConnection
	 * already read instead of reading another.
	 */
	private boolean iFirstConnection = true;


 	public ServerConnection(StreamConnection aConnection, ServerRequestHandler aHandler, Authenticator aAuthenticator, int aMaxPacketLength) throws IOException
 	{
 		// Starting DISCONNECTED means only a CONNECT is acted on first. aMaxPacketLength is the
 		// local upper limit, which connect may lower to the client's value.
 		super(aConnection,DISCONNECTED); 
 		
 		iServerReqHandler = aHandler;
 		iAuthenticator = aAuthenticator;
 		iMaxPacketLength = aMaxPacketLength;
 		DEBUG.println("ServerConnection() iMaxPacketLength: " + iMaxPacketLength);
 		
 	}


    /*
	;*******************************************************************
	; Function:   	handleClientChallenge
	; 
	; 
	;*******************************************************************
	*/
	private void handleClientChallenge() throws IOException
	{
  	   DEBUG.println("handleClientChallenge+++++++++++++++++");
		// Runs only with an authenticator and a request in hand. authenticationChallenges gets the
		// request and response headers; if the response then holds an auth response header,
		// refresh is called so the header is part of what is written. A failed refresh is only
		// logged and the response is still written.
		if(iAuthenticator != null && iCurrentRequest!=null)
		{
			Headers reqHrds = iCurrentRequest.getHeaders();
			if(reqHrds != null)
			{
				DEBUG.println("Current req hdrs not null reqHrds:" + reqHrds);
				//Check if auth challenge present (77 = auth challenge header)
				if(reqHrds.find(Header.AUTH_CHALLENGE_ID) != null)
				{
				}
				DEBUG.println(">>>>>>>>>>>>>>>> Client Request contained AUTH CHALLENGE ID");
				authenticationChallenges(iCurrentRequest.getHeaders(), iCurrentResponse.getHeaders());
				Headers respHrds = iCurrentResponse.getHeaders();
				// 78 = auth response header
				if(respHrds.find(Header.AUTH_RESPONSE_ID) != null)
				{
					try
					{
						DEBUG.println("=============Added AUTH_RESPONSE_ID Now Refresh==============");
						iCurrentResponse.refresh();
					}
					catch(Exception exe)
					{
						DEBUG.println("handleClientChallenge Exception: " + exe.toString());
					}
				}
			}
		}
		DEBUG.println("handleClientChallenge----------------------");
	}

	public void waitForConnection() throws IOException
	{
	 	DEBUG.println(">>>>ServerConnection waitForConnection+");
		// Blocks until the first packet is read; an empty stream leaves a null request, which
		// makes the loop close at once.
		iCurrentRequest = request();
		new Thread(this).start();
	    DEBUG.println(">>>>ServerConnection waitForConnection-");
	}


    /*
	;*******************************************************************
	; Function:   	run
	; 
	; 
	;*******************************************************************
	*/
	public void run()
	{
		DEBUG.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>ServerConnection run() iMaxPacketLength: " + iMaxPacketLength);
		// One request per pass until the stream ends or any exception escapes; either way the
		// connection is closed.
		try
		{
			while(true)
			{
				DEBUG.println(">>>>>>>>>>>>>>>>>>>>ServerConnection run !finished get next request");
				if(!iFirstConnection)// The first request has already been read by waitForConnection
				{
					iCurrentRequest = request();
				}
				iFirstConnection = false;
				DEBUG.println("iCurrentRequest == " + iCurrentRequest);
		
				if(iCurrentRequest ==null)//No data to read close
				{
					DEBUG.println("ServerConection RUN NO CURRENT CONNECTION! Close" + iState);
					close();
					return;
				}
				int operation = iCurrentRequest.getOperation();
		
				DEBUG.println("operation == 0x" + Integer.toHexString(operation));
				DEBUG.println("state == " + iState.getState());
				// A request that fails authentication is not dispatched, leaves iCurrentResponse
				// null and gets the forbidden fallback below.
				boolean authPassed = handleAuthentication(iCurrentRequest.getHeaders());
				if(authPassed)
				{
					// Dispatch depends on the state the previous request left: e.g. a GET (3)
					// while DISCONNECTED builds no response and is answered forbidden.
					switch(iState.getState())
					{
						case DISCONNECTED:
							handleDisconnectedState(operation);
							break;
						case CONNECTED:
							DEBUG.println("serverConnection.run state Connected operation == 0x" + Integer.toHexString(operation));
							handleConnectedState(operation);
							break;
						case PUTTING:
						case GETTING:
								DEBUG.println(">>ServerConnection PUTTING, GETTING");
	
							handleInOperationState(operation);
							break;
						default:
							DEBUG.println("state == " + iState);
					}
				}
				else
				{
					// A failed check ends the pending challenges, so a new CONNECT reaches the
					// handler again. The handler is told of a wrong auth response header (78),
					// with its user id.
					iPendingAuthenticationChallenges.removeAllElements();
					AuthenticationResponse resp = (AuthenticationResponse)iCurrentRequest.getHeaders().find(Header.AUTH_RESPONSE_ID);
					if(resp != null)
					{
						iServerReqHandler.onAuthenticationFailure(resp.getUserId());
					}
				}
	
				DEBUG.println("ServerConnection: write response + iCurrentResponse" + iCurrentResponse);
				// A state handler that built no response falls back to a default response here, so
				// the loop always has something to write; a CONNECT is answered in its own form.
				if(iCurrentResponse == null)
				{
					// For CONNECT the forbidden reply still has connect-response form with
					// version, flags 0 and the current maximum packet length; other operations get
					// a minimal plain response.
					iCurrentResponse = (operation == CONNECT) ? new ConnectResponse(iMaxPacketLength, OBEX.RC_FORBIDDEN_FINAL, OBEX_VERSION, 0, iMaxPacketLength) : new Response(MIN_PACKET_LENGTH, OBEX.RC_FORBIDDEN_FINAL);
				}
               	//Now ADD auth challenges if necessary
                DEBUG.println("Check Auth Hdrs+");
                Headers respHdrs = iCurrentResponse.getHeaders();
                if(respHdrs != null)
             	{
             	   	DEBUG.println("Check Auth Hdrs++");
	          		// Queued challenges are added before the response is sent; a response with no
	          		// header set carries none.
	          		respHdrs.getHeaders(Header.AUTH_CHALLENGE_ID, iPendingAuthenticationChallenges);            		
             	}
	        	DEBUG.println("Check request to see if authentication is required in response+");
				handleClientChallenge();
	        	DEBUG.println("Check request to see if authentication is required in response-");
				writeResponse(iCurrentResponse);
				// Clearing both makes the next pass read a fresh request. It also keeps get from
				// mistaking a stale response for one parked by continueOperation.
				iCurrentResponse = null;
				iCurrentRequest = null;
				DEBUG.println("ServerConnection: write response - ");
			}
		}
		catch (Exception exe)
		{
			exe.printStackTrace();
			// The connection ends with the loop, as at the end of the stream
			try
			{
				close();
			}
			catch (IOException ioe)
			{
			}
		}
	}


    /*
	;*******************************************************************
	; Function:   	handleDisconnectedState
	; 
	; 
	;*******************************************************************
	*/
	void handleDisconnectedState(int aOperation)
	{
		DEBUG.println(">>ServerConnection.handleDisconnectedState +");
		// Only CONNECT is accepted before a session exists; anything else leaves iCurrentResponse
		// null for the forbidden fallback.
		if(aOperation == CONNECT)
		{
			DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection CONNECT");
	
			// makeRequest builds a ConnectRequest for the CONNECT opcode, so this cast holds.
			iCurrentResponse = connect((ConnectRequest)iCurrentRequest);
		}
		else
		{
			DEBUG.println("!!!!!!!!!!!!!!!!!!!!UNHANDLED REQUEST!!!!!!");
		}
		DEBUG.println(">>ServerConnection.handleDisconnectedState -");
	}


    /*
	;*******************************************************************
	; Function:   	handleConnectedState
	; 
	; 
	;*******************************************************************
	*/
	void handleConnectedState(int aOperation) throws IOException
	{
		//Make new operation
		DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection.handleConnectedState +");

		switch(aOperation)
		{
			// PUT|FINAL falls through to PUT; put itself tells the final form apart to detect a
			// delete.
			case PUT | FINAL:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection FINAL|PUT");
			case PUT:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection PUT");
				iCurrentResponse = put(iCurrentRequest);
				break;
			case GET:
			case GET | FINAL:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection GET");
				iCurrentResponse = get(iCurrentRequest);
				
				break;
			case DISCONNECT:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection DISCONNECT");
				iCurrentResponse = disconnect(iCurrentRequest);
				// The state is forced to DISCONNECTED after disconnect(), which overrides the
				// DISCONNECTING that disconnect() sets.
				iState.setState(DISCONNECTED);
				break;
			case ABORT:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection.handleInOperationState  ABORT");
				// An abort with no operation running is still answered success and keeps the
				// session connected.
				iCurrentResponse = new Response(iMaxPacketLength, OBEX.RC_SUCCESS_FINAL);
				iState.setState(CONNECTED);
				break;
			case SET_PATH:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection SET_PATH");
				// makeRequest builds a SetPathRequest for this opcode, which setPath casts to.
				iCurrentResponse = setPath(iCurrentRequest);
				break;

			default:
			// Unknown opcodes build no response and are answered forbidden by run.
			DEBUG.println("!!!!!!!!!!!!!!!!!!!!UNHANDLED REQUEST!!!!!!");
			
		}
		DEBUG.println(">>ServerConnection.handleConnectedState -");

	}


    /*
	;*******************************************************************
	; Function:   	handleInOperationState
	; 
	; 
	;*******************************************************************
	*/
	void handleInOperationState(int aOperation) throws IOException
	{
		DEBUG.println(">>ServerConnection.handleInOperationState +");
		switch(aOperation)
		{
			// Only 131 is handled here, as a new GET. A plain 2 or 3 falls to the default case.
			case GET | FINAL:
				iCurrentResponse = get(iCurrentRequest);
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection.handleInOperationState FINAL|GET/PUT");
				break;
			case DISCONNECT:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection handleInOperationState DISCONNECT");
				// Disconnect and abort are accepted in the middle of an operation.
				iCurrentResponse = disconnect(iCurrentRequest);
				iState.setState(DISCONNECTED);
				break;
			case ABORT:
				DEBUG.println(">>>>>>>>>>>>>>>>>ServerConnection.handleInOperationState  ABORT");
				// Abort returns to CONNECTED so the next request starts a new operation.
				iCurrentResponse = new Response(iMaxPacketLength, OBEX.RC_SUCCESS_FINAL);
				iState.setState(CONNECTED);
				break;

			default:
			DEBUG.println("!!!!!!!!!!!!!!!!!!!!UNHANDLED REQUEST!!!!!!");
			
		}
		DEBUG.println(">>ServerConnection.handleInOperationState -");

	}


    /*
	;*******************************************************************
	; Function:   	connect
	; 
	; 
	;*******************************************************************
	*/
	private Response connect(ConnectRequest aRequest)
	{
		DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) + ");

		// The client's maximum can only lower the local one. With a local 4096, client 1024 gives
		// 1024, client 8192 keeps 4096, and a client value under MIN_PACKET_LENGTH is ignored.
		int remoteMax = aRequest.getMaxPacketLength();
		DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) remoteMaxPackcetLength: " + remoteMax + " iMaxPacketLength: " + iMaxPacketLength);

		// OBEX requires a maximum packet length of at least 255 bytes
		iMaxPacketLength = (remoteMax >= MIN_PACKET_LENGTH && remoteMax < iMaxPacketLength ? remoteMax : iMaxPacketLength);
		DEBUG.println("ServerConnection: connect iMaxPacketLength:" + iMaxPacketLength);

		
		try
		{
			// Headers the handler adds go into the connect response, together with any connection
			// id the handler set.
			ResponseHeaders responseHeaders = new ResponseHeaders(0);
			DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) + iServerReqHandler.onConnect ");

			int rc = iServerReqHandler.onConnect(aRequest.getHeaders(), responseHeaders);			
			DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) - iServerReqHandler.onConnect ");

			Response response = new ConnectResponse(iMaxPacketLength, rc, OBEX_VERSION, 0, iMaxPacketLength, getConnectionIdHeader(), responseHeaders);
	
			
			DEBUG.println("rc == 0x" + Integer.toHexString(rc));
			// Only a final success moves the session to CONNECTED; any other code is sent but the
			// state stays DISCONNECTED, so the client may CONNECT again.
			if(rc == OBEX.RC_SUCCESS_FINAL)
			{
				iState.setState(CONNECTED);
	
			}
			DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) - ");
			return response;
		}
		catch(Throwable th)
		{
			th.printStackTrace();	
			DEBUG.println("ServerConnection: connect(ConnectRequest aRequest) - ERROR ");
			// A throwing handler is reported as an internal error, still in connect-response form.
			return new ConnectResponse(iMaxPacketLength, OBEX.RC_INTERNAL_ERROR_FINAL, OBEX_VERSION, 0, iMaxPacketLength);	
		}

	}


    /*
	;*******************************************************************
	; Function:   	makeRequest
	; 
	; 
	;*******************************************************************
	*/
	private Request makeRequest(int aOperation)
	{
		DEBUG.println("makeRequest(0x" + Integer.toHexString(aOperation) + ")");
		// The opcode byte picks the type that parses the rest of the packet: CONNECT and SET_PATH
		// get their own types, every other opcode a plain Request. The casts in connect and
		// setPath rely on this mapping.
		switch(aOperation)
		{
			case CONNECT:
				return new ConnectRequest(MIN_PACKET_LENGTH, CONNECT, iMaxPacketLength);
			case SET_PATH:
				return new SetPathRequest(iMaxPacketLength, SET_PATH);
			default:
			return new Request(iMaxPacketLength, aOperation);
	
		}	
	}


    /*
	;*******************************************************************
	; Function:   	continueOperation
	; 
	; 
	;*******************************************************************
	*/
	void continueOperation(ServerOperation aOperation) throws IOException
	{
		// Runs nested inside onPut or onGet on the loop's thread, so it reads and writes the
		// transport itself while run waits for put or get to return.
		DEBUG.println(">>>>>>>>>>>>> ServerConnection.continueOperation +++++++++ ");
	
		Response resp = null;
		//Ask for the body if the PUT request came without one
		if(iRequestBody)
		{
			resp = new Response(iMaxPacketLength, OBEX.RC_CONTINUE_FINAL);
			writeResponse(resp);
			resp = null;
			// Cleared so the body is asked for only once per operation.
			iRequestBody = false;
		}
	
		// The first call hands over the packet that started the operation, unless put cleared it;
		// later calls read the next packet from the stream.
		if(iCurrentRequest == null)
		{
			iCurrentRequest = request();
		}
			
		//Now handle this request
		resp = aOperation.handleRequest(iCurrentRequest);
		//Reset the current request to be null 
		iCurrentRequest=null;
		// Interim responses such as continue are written at once. A final success is kept for the
		// loop to write after the handler returns, so pending challenges are added to it.
		if(resp.getResponseCode() == OBEX.RC_SUCCESS_FINAL)	
		{
			//Don't send it here, the run loop writes it
			iCurrentResponse = resp;
		}
		else
		{
			writeResponse(resp);
		}
			
		DEBUG.println(">>>>>>>>>>>>> -------ServerConnection continueOperation  Resp Code: " + resp.getResponseCode());
	}


    /*
	;*******************************************************************
	; Function:   	get
	; 
	; 
	;*******************************************************************
	*/
	private Response get(Request aRequest) throws IOException
	{
		DEBUG.println("ServerConnection.get");

		// The state is set before onGet; continuation requests are read by the operation itself.
		iState.setState(GETTING);
		// rc stays internal error if building the operation or onGet throws.
		int rc = OBEX.RC_INTERNAL_ERROR_FINAL;
		ServerGetOperation getOp = null;
		
		try
		{
			getOp = new ServerGetOperation(this, GET, GETTING, (RequestHeaders)aRequest.getHeaders(), iMaxPacketLength);
			rc = iServerReqHandler.onGet(getOp);
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}	
		// The operation ends with the handler, so the next request starts a new one
		iState.setState(CONNECTED);
		Response resp = null;
		// A success parked by continueOperation holds the last body packet. The headers the
		// handler set on the operation are appended to it and it is returned for run to write.
		if(iCurrentResponse != null)
		{
			DEBUG.println("Adding custom headers to get repsonse");
			ResponseHeaders respHdrs = (ResponseHeaders)getOp.iHeadersOut;
			if(respHdrs != null)
			{
				int[] hdrIds = respHdrs.getHeaderList();
				ResponseHeaders crHdrs = (ResponseHeaders)iCurrentResponse.getHeaders();
				for(int ii=0;ii<hdrIds.length;ii++)
				{
					crHdrs.append(respHdrs.find(hdrIds[ii]));
				}
			}
			resp = iCurrentResponse;
		}
		else
		{
			// Otherwise the handler's return code is sent with the connection id and the
			// operation's outgoing headers.
			resp = new Response(iMaxPacketLength, rc, iConnectionIDHeader, (ResponseHeaders)getOp.iHeadersOut);
		}
		return resp;
	}


    /*
	;*******************************************************************
	; Function:   	put
	; 
	; 
	;*******************************************************************
	*/
	private Response put(Request aRequest) throws IOException
	{
		DEBUG.println("+++++++++++++ServerConnection.put++++++++++++++");

		iState.setState(PUTTING);
		int rc = OBEX.RC_INTERNAL_ERROR_FINAL;
		DEBUG.println("ServerConnection.put +  iServerReqHandler.onPut");
	
		RequestHeaders reqHdrs = (RequestHeaders)aRequest.getHeaders();
	
		// 72 = body, 73 = end of body
		boolean noBody = reqHdrs.find(Header.BODY_ID) == null;
		// Example: PUT|FINAL (130) with only a name header becomes a delete, while PUT (2) with
		// only headers asks for the body.
		boolean noEOB = reqHdrs.find(Header.END_BODY_ID)== null;
	
		//This would indicate a delete operation
		if(noBody && noEOB && aRequest.getOperation() == (PUT | FINAL))
		{
			//No body or end of body, treat as a delete operation;
			DEBUG.println("//No body or end of body, treat as a delete operation;");
			// The whole delete is settled in this one request, so no operation object is built.
			return delete(aRequest);
		}
		else if(noBody && noEOB)
		{
			// Clearing iCurrentRequest makes continueOperation read the next packet rather than
			// hand this header-only one to the operation.
			DEBUG.println("PUT operation with NO BODY need to request");
			iRequestBody = true;
			iCurrentRequest = null;		
		}
	
	
		ServerPutOperation putOp = null;
		// The operation takes this first packet's headers, so the handler sees their type and
		// length.
		putOp = new ServerPutOperation(this, PUT, PUTTING, reqHdrs, iMaxPacketLength);
	
		try
		{
			// rc stays internal error if onPut throws.
			rc = iServerReqHandler.onPut(putOp);
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}	
		// A body the handler did not read is not asked for by a later operation
		iRequestBody = false;
		iState.setState(CONNECTED);
		DEBUG.println("ServerConnection.put -  iServerReqHandler.onPut: rc " +rc);
		DEBUG.println("-----------ServerConnection.put ---------- ");

		// This return value replaces any success continueOperation parked in iCurrentResponse, so
		// the handler's code is what the client gets last.
		return new Response(iMaxPacketLength, rc, iConnectionIDHeader, (ResponseHeaders)putOp.iHeadersOut);
	}


    /*
	;*******************************************************************
	; Function:   	disconnect
	; 
	; 
	;*******************************************************************
	*/
	private Response disconnect(Request aRequest) throws IOException
	{
		DEBUG.println("ServerConnection.disconnect + ");

		// This state is overwritten by the callers, which set DISCONNECTED right afterwards.
		iState.setState(DISCONNECTING);
		int rc = OBEX.RC_SUCCESS_FINAL;
		DEBUG.println("ServerConnection.put +  iServerReqHandler.ondisconnect");
	

		// The reply is success whatever the handler does and carries the headers it added. A
		// handler exception is not caught here; it ends the run loop and closes the connection.
		ResponseHeaders responseHdrs = new ResponseHeaders(OBEX.RC_SUCCESS_FINAL);
		iServerReqHandler.onDisconnect(aRequest.getHeaders(), responseHdrs);
		DEBUG.println("ServerConnection.disconnect -  iServerReqHandler.ondisconnect: rc 160");

		return new Response(iMaxPacketLength, OBEX.RC_SUCCESS_FINAL, iConnectionIDHeader, responseHdrs);
	}


    /*
	;*******************************************************************
	; Function:   	delete
	; 
	; 
	;*******************************************************************
	*/
	private Response delete(Request aRequest) throws IOException
	{
		DEBUG.println("ServerConnection.delete + ");

		// A delete ends within this request, so the state goes straight back to CONNECTED.
		iState.setState(CONNECTED);
		int rc = OBEX.RC_INTERNAL_ERROR_FINAL;
		ResponseHeaders responseHdrs = new ResponseHeaders(0);
		try
		{
			// rc stays internal error if onDelete throws.
			rc = iServerReqHandler.onDelete((RequestHeaders)aRequest.getHeaders(), responseHdrs);
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}	
		DEBUG.println("ServerConnection.delete -  iServerReqHandler.onPut: rc " +rc);
		DEBUG.println("ServerConnection.delete - ");

		return new Response(iMaxPacketLength, rc, iConnectionIDHeader, responseHdrs);
	}


    /*
	;*******************************************************************
	; Function:   	setPath
	; 
	; 
	;*******************************************************************
	*/
	private Response setPath(Request aRequest) throws IOException
	{
		SetPathRequest setPathReq = (SetPathRequest)aRequest;
		
		DEBUG.println("ServerConnection.setPath + ");

		// A set-path ends within this request, so the state goes straight back to CONNECTED.
		iState.setState(CONNECTED);
		int rc = OBEX.RC_INTERNAL_ERROR_FINAL;
		ResponseHeaders responseHdrs = new ResponseHeaders(0);
		try
		{
			// backup() and create() are passed through as the handler's two flags; rc stays
			// internal error if the handler throws.
			rc = iServerReqHandler.onSetPath((RequestHeaders)setPathReq.getHeaders(), responseHdrs, setPathReq.backup(), setPathReq.create());
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}	
		DEBUG.println("ServerConnection.setPath - rc " +rc);
		DEBUG.println("ServerConnection.setPath - ");

		return new Response(iMaxPacketLength, rc, iConnectionIDHeader, responseHdrs);
	}


	/**
	 * The connection ID the handler set, if any, sent with the connect response.
	 */
	protected Header getConnectionIdHeader()
	{
		// A value of -1 means the handler set no id and no header is sent; e.g. id 5 becomes a
		// four-byte connection id header.
		long id = iServerReqHandler.getConnectionID();
		return id == -1 ? null : new FourByteHeader(Header.CONNECTION_ID_ID, new Long(id));
	}


    /*
	;*******************************************************************
	; Function:   	request
	; 
	; 
	;*******************************************************************
	*/
	private synchronized Request request() throws IOException
	{
		DEBUG.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>ServerConnection request() +");
		int operation;
		// The first byte is the opcode. An end of stream there yields null, which run treats as
		// the end of the session; an end of stream inside the packet is not caught here and
		// propagates.
		try
		{
			DEBUG.println("operation = iTransportInput.readUnsignedByte()+");
			operation = iTransportInput.readUnsignedByte();
			DEBUG.println("iTransportInput.readUnsignedByte()-");
		}
		catch(EOFException eofx)
		{
			DEBUG.println("ServerConnection: request() EOFException" + eofx.toString());
			//This ends the connection
			return null;
		}
		Request request = makeRequest(operation);
		request.read(iTransportInput);
		DEBUG.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>ServerConnection request() -");
	
		return request;
	}


    /*
	;*******************************************************************
	; Function:   	authenticationChallenge
	; 
	; 
	;*******************************************************************
	*/
	private Response authenticationChallenge(Request aRequest)
	{
		return null;
	}


    /*
	;*******************************************************************
	; Function:   	writeResponse
	; 
	; 
	;*******************************************************************
	*/
	private void writeResponse(Response aResponse) throws IOException
	{
		DEBUG.println(">> + ServerConnection.writeResponse");
		// Each response is flushed at once, since the next step is a blocking read of the client's
		// next packet.
		if(aResponse != null)
		{
			aResponse.write(iTransportOutput);
			iTransportOutput.flush();
		}
		else
		{
			DEBUG.println(">> + ServerConnection.writeResponse NULL RESPONSE !!!!!!!!!!!!!!!11");
		}
		DEBUG.println(">> -ServerConnection.writeResponse");

	}


 }
