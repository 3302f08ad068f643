/*
 * Runs the client side of an OBEX session over a StreamConnection. connect, disconnect, setPath
 * and delete each do one request/response exchange, while get and put create operation objects
 * that call back into continueOperation, abortOperation and endOperation. Most exchanges pass
 * through request(required, transition, final, ...), which moves the shared iState before sending
 * and, afterwards, to the final state or ERROR. The packet-level request then writes, flushes and
 * reads, checks server authentication, retries on challenges and records the connection ID. The
 * packet length agreed in connect sizes every later packet, and delete works only after a connect
 * that returned RC_SUCCESS_FINAL.
 */
package com.galrara.javax.obex;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;

public class ClientConnection extends OBEXConnection implements ClientSession {

	/**
	 * Reply code of the last connect, or -1 when there was none or after disconnect; delete
	 * refuses to run unless it equals RC_SUCCESS_FINAL.
	 */
	int iConnectResponseCode;

	public ClientConnection(StreamConnection aTransportConnection,
		int aMaxPacketLenth) throws IOException {
		// The connection starts disconnected; the caller's packet length may be lowered by
		// connect().
		super(aTransportConnection, DISCONNECTED);
		iConnectResponseCode = -1;
		super.iMaxPacketLength = aMaxPacketLenth;
	}

	public HeaderSet createHeaderSet() {
		return new RequestHeaders();
	}

	public HeaderSet connect(HeaderSet aHeaders) throws IOException {
		DEBUG.println("+++++++++++ ClientConnection Connect ++++++++++");

		ConnectRequest request = new ConnectRequest(MIN_PACKET_LENGTH,
			OBEX_VERSION, 0, super.iMaxPacketLength, ensureRequestHeaders(aHeaders));

		ConnectResponse response = new ConnectResponse(super.iMaxPacketLength);

		request(DISCONNECTED, CONNECTING, CONNECTED, request,
		response);

		// use the smaller of the local and remote packet sizes
		int remoteMax = response.getMaxPacketLength();
		// Example: local 4096 and remote 255 gives 255, so no later packet exceeds what either
		// side accepts.
		super.iMaxPacketLength = (remoteMax < super.iMaxPacketLength) ? remoteMax : super.iMaxPacketLength;
		iConnectResponseCode = response.getResponseCode();

		DEBUG.println("+ ClientConnection Connect Response Code : " +
			iConnectResponseCode);
		// Any connect reply other than 160 moves the connection to DISCONNECTED; connect() still
		// returns the reply headers rather than throwing.
		ensureConnectionResponseCode();
		return response.getHeaders();
	}

	void ensureConnectionResponseCode() {
		if (iConnectResponseCode != OBEX.RC_SUCCESS_FINAL) {
			DEBUG.println("Failed to connect to remote server RC:" +
				iConnectResponseCode);
			super.iState.setState(DISCONNECTED);
		}
	}

	public HeaderSet disconnect(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection Disconnect");
		// Cleared first, so delete fails from here on even if the disconnect itself fails.
		iConnectResponseCode = -1;
		boolean throwIoExecption = false;
        // get() and put() enter GETTING and PUTTING. A running operation is aborted first
        // and the disconnect is still sent, but the caller then gets an IOException.
        if (super.iState.getState() == GETTING
            || super.iState.getState() == PUTTING) {
        	DEBUG
        	.println("+ClientConnection.Disconnect Putting/Getting so abort");
        	// abortOperation is given CONNECTED as its required state, so the state is forced to
        	// CONNECTED before the ABORT exchange.
        	super.iState.setState(CONNECTED);
        	abortOperation(CONNECTED); // drops any running put or get operation
        	throwIoExecption = true;
        	super.iState.setState(CONNECTED);
        	DEBUG
        	.println("-ClientConnection.Disconnect Putting/Getting so abort");
        }
		// A connection left in ERROR by an earlier failed disconnect is reset to CONNECTED so it can be
		// disconnected again.
		if (super.iState.getState() == ERROR)
			super.iState.setState(CONNECTED);
		// Only CONNECTED is accepted here, so a disconnect without a prior connect goes no
		// further.
		super.iState.ensureStateAndSet(CONNECTED,	DISCONNECTING);

		RequestHeaders requestHeaders = null;
		DEBUG.println("+ClientConnection.Disconnect ensureRequestHeaders");
		try {
			requestHeaders = ensureRequestHeaders(aHeaders);
		} catch (IllegalArgumentException illArgExe) {
			// Bad headers leave the state in ERROR, which the check above accepts on the next
			// attempt.
			super.iState.setState(ERROR);
			throw illArgExe;
		}
		DEBUG.println("-ClientConnection.Disconnect ensureRequestHeaders");

		boolean completed = false;
		DEBUG.println("+ClientConnection.Disconnect new Request(DISCONNECT)");
		// The DISCONNECT packet carries the connection ID header, if the server gave one.
		Request req = new Request(super.iMaxPacketLength,
			DISCONNECT, super.iConnectionIDHeader, requestHeaders);
		DEBUG.println("-ClientConnection.Disconnect new Request(DISCONNECT)");
		Response resp = new Response(super.iMaxPacketLength);
		try {
			DEBUG.println("+ClientConnection.Disconnect request(req, resp)");
			request(req, resp);
			DEBUG.println("-ClientConnection.Disconnect request(req, resp)");
			completed = true;
		} finally {
			// Throwing from finally replaces any exception raised by request() and skips returning
			// the reply headers.
			if (throwIoExecption) {
				DEBUG
				.println("+ClientConnection.Disconnect throwIoExecption");
	            super.iState.setState(DISCONNECTED);
				throw new IOException();
			}
			DEBUG.println("ClientConnection Disconnect completed :" +
				completed);
			// A disconnect that raised an exception leaves ERROR, which the reset above accepts on
			// the next call.
			super.iState.ensureStateAndSet(DISCONNECTING,
				completed ? DISCONNECTED : ERROR);
		}

		DEBUG.println("- ClientConnection Disconnect");

		return resp.getHeaders();
	}

	public HeaderSet setPath(HeaderSet aHeaders, boolean aBackUp,
		boolean aCreate) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection setPath");

		// Headers are checked while the request is built, so an IllegalArgumentException here
		// leaves the state unchanged.
		SetPathRequest req = new SetPathRequest(super.iMaxPacketLength,
			aBackUp, aCreate, super.iConnectionIDHeader,
			ensureRequestHeaders(aHeaders));
		Response resp = new Response(super.iMaxPacketLength);
		resp = request(CONNECTED, REQUESTING,
			CONNECTED, req, resp);
		return resp.getHeaders();
	}

	public HeaderSet delete(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection delete");

		// Both checks run before anything is sent; a refused call throws without touching the
		// state.
		if ((iConnectResponseCode != OBEX.RC_SUCCESS_FINAL)
			|| (super.iState.getState() != CONNECTED)) {
			throw new IOException();
		}
		// Sends one final PUT built only from the caller's headers, going CONNECTED to REQUESTING
		// to CONNECTED.
		return request(PUT | FINAL, aHeaders).getHeaders();
	}

	public javax.obex.Operation get(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection get");

		super.iState.ensureStateAndSet(CONNECTED,
			GETTING);

		// null headers are allowed here, but any HeaderSet not made by createHeaderSet() is
		// rejected. The state has already moved to GETTING when this throws.
		if ((aHeaders != null) && !(aHeaders instanceof RequestHeaders)) {
			throw new IllegalArgumentException();
		}
		// The ClientGetOperation constructor sends the first GET packet at once, so the server's
		// first reply is already read when this returns.
		return new ClientGetOperation(this, GET | FINAL,
			GETTING, (RequestHeaders) aHeaders, super.iMaxPacketLength);
	}

	public javax.obex.Operation put(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection put");

		super.iState.ensureStateAndSet(CONNECTED,
			PUTTING);

		if ((aHeaders != null) && !(aHeaders instanceof RequestHeaders)) {
			throw new IllegalArgumentException();
		}

		// The final packet also carries the connection ID, if there is one.
		return new ClientPutOperation(this, PUT, PUTTING,
			(RequestHeaders) aHeaders, super.iMaxPacketLength
				- (super.iConnectionIDHeader != null ? FourByteHeader.LENGTH : 0));
	}

	/**
	 * The state returns to aFinalState only when the exchange completes. Any exception leaves it
	 * at ERROR.
	 */
	Response request(int aRequiredState, int aTransitionState, int aFinalState,
		Request aRequest, Response aResponse) throws IOException {
		// Callers pick the states: connect needs DISCONNECTED and ends CONNECTED, setPath and
		// delete go through REQUESTING, abort goes through ABORTING.
		super.iState.ensureStateAndSet(aRequiredState, aTransitionState);

		boolean completed = false;
		try {
			request(aRequest, aResponse);
			completed = true;
		} finally {
			super.iState.ensureStateAndSet(aTransitionState,
				(completed ? aFinalState : ERROR));
		}
		return aResponse;
	}

	private Response request(int aOperation, HeaderSet aHeaders)
		throws IOException {
		// Convenience form for single-packet requests that start and end in CONNECTED and carry
		// the connection ID.
		return request(CONNECTED, REQUESTING,
			CONNECTED,
			new Request(super.iMaxPacketLength, aOperation,
				super.iConnectionIDHeader, ensureRequestHeaders(aHeaders)),
			new Response(super.iMaxPacketLength));
	}

	private int request(Request aRequest, Response aResponse)
		throws IOException {
		int authRetries = 0;
		int rc = -1; // final response code

		// Authentication retry loop
		while (true) {
			// Passes this request's challenge headers into iPendingAuthenticationChallenges before
			// the packet goes out; on a retry it runs again for the refreshed request.
			aRequest.getHeaders().getHeaders(Header.AUTH_CHALLENGE_ID,
				super.iPendingAuthenticationChallenges);

			DEBUG.println(">>>>>\t\t++++++++++++++++++=ClientConnection.request writeRequest");
			writeRequest(aRequest);
			DEBUG.println(">>>>>\t\t+ClientConnection.request readResponse");
			readResponse(aResponse);
			DEBUG.println(">>>>>\t\t- ClientConnection.request readResponse");

			// check for authentication response
			boolean authPassed = false;
			// Any exception from handleAuthentication counts as failure, and the IOException below
			// then reaches the caller; through the state-aware overload that leaves ERROR.
			try {
				authPassed = handleAuthentication(aResponse.getHeaders());
			} catch (Exception exe) {
				authPassed = false; // failed
				DEBUG
				.println("Authentication Failed: " + exe.toString());
			}
			if (authPassed != true) {
				DEBUG.println(">>>>>>>>>>>\tserver is not authenticated");
				throw new IOException(
					"server is not authenticated");
			}
			rc = aResponse.getResponseCode();

			DEBUG
			.println(">>>>>\t\t+ ClientConnection.request getResponseCode: 0x" +
				Integer.toHexString(rc));

			// Example: the first reply is RC_UNAUTHORIZED_FINAL with authRetries 0, so challenge
			// answers are added and the request is sent again with authRetries 1; once authRetries
			// reaches MAX_AUTH_RETRIES, or with no authenticator, the unauthorized code is
			// returned like any other.
			if ((rc == OBEX.RC_UNAUTHORIZED_FINAL)
				&& (super.iAuthenticator != null)
				&& (authRetries < MAX_AUTH_RETRIES)) {
				DEBUG
				.println(">>>>>\t\t!!!! auth challenge from server authRetries: " +
					authRetries);
				aResponse.getHeaders().find(Header.AUTH_CHALLENGE_ID);
				DEBUG
				.println(">>>>>\t\tResponse contained AUTH CHALLENGE ID");
				authenticationChallenges(aResponse.getHeaders(),
					aRequest.getHeaders());
				authRetries++;
				// The same Request and Response objects are reused for the retry after refresh()
				// and reset().
				aRequest.refresh();
				aResponse.reset();
				continue; // try the request sequence again;
			}
			break;
		}

		DEBUG
		.println(">>>>>\t\t+ rif ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL))");

		// The connection ID is taken only from a continue or success reply; its value is cast to
		// Long.
		if ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL)) {
			DEBUG
			.println(">>>>>\t\t+ rif ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL)):  ");
			Headers aHeaders = aResponse.getHeaders();
			// The connection ID the server gives goes with the later requests
			Header id = aHeaders.find(Header.CONNECTION_ID_ID);
			if (id != null) {
				setConnectionID(((Long) id.getValue()).longValue());
			}
		} else {
			DEBUG
			.println(">>>>>\t\t+ rif ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL)): FAIL");
		}
		DEBUG
		.println(">>>>>\t\t--------------=ClientConnection.request rc :" +
			rc);
		// Non-success codes are returned, not thrown; callers read the outcome from the Response.
		return rc;
	}

	//	 For contiuning a operations
	void continueOperation(ClientOperation aOperation)
		throws IOException {
		DEBUG.println("ClientConnection.continueOperation(...)");
		try {
			Response response = new Response(super.iMaxPacketLength);
			// No state change here: the connection stays in the operation's own state (GETTING or
			// PUTTING) between packets, and each packet carries the connection ID.
			request(new Request(super.iMaxPacketLength,
				aOperation.getOperation(), super.iConnectionIDHeader, aOperation
					.getRequestHeaders()), response);
			// The operation decides from this reply whether it has finished and, if so, moves the
			// connection back.
			aOperation.handleResponse(response);
		} catch (IOException e) {
			throw e;
		} finally {}
	}

	void abortOperation(int aConnectionState)
		throws IOException {
		DEBUG.println("+ ClientConnection.abortOperation()");

		// ABORT goes with only the connection ID and no other headers; on success the connection
		// returns to CONNECTED.
		request(aConnectionState, ABORTING,
			CONNECTED,
			new Request(super.iMaxPacketLength, ABORT,
				super.iConnectionIDHeader, null), new Response(
					super.iMaxPacketLength));

		DEBUG.println("- ClientConnection.abortOperation()");
	}

	void endOperation(int aOperation, int aConnectionState)
		throws IOException {
		DEBUG.println("ClientConnection.endOperation()");
		// Ends an operation without sending a packet, moving the state from the operation's state
		// to CONNECTED.
		super.iState.ensureStateAndSet(aConnectionState,
			CONNECTED);
	}

	Response endOperation(int aOperation, int aConnectionState,
		RequestHeaders aRequestHeaders) throws IOException {
		DEBUG.println("ClientConnection.endOperation(...)");
		Request request = new Request(super.iMaxPacketLength, aOperation,
			super.iConnectionIDHeader, aRequestHeaders);
		Response response = new Response(super.iMaxPacketLength);
		// The same state is both required and transitional, so it stays unchanged while the final
		// packet is in flight and becomes CONNECTED on success.
		request(aConnectionState, aConnectionState,
			CONNECTED, request, response);
		return response;
	}

	private void readResponse(Response aResponse) throws IOException {
		DEBUG.println("ClientConnection.readResponse() + ");
		aResponse.read(super.iTransportInput);
		DEBUG.println("ClientConnection.readResponse() - ");	}

	private void writeRequest(Request aRequest) throws IOException {
		DEBUG.println("ClientConnection.writeRequest()");
		aRequest.write(super.iTransportOutput);
		// Flushed so the whole packet is sent before the blocking read of the reply.
		super.iTransportOutput.flush();
	}

	/**
	 * Null passes through as no headers; any HeaderSet not made by createHeaderSet() is refused.
	 */
	private RequestHeaders ensureRequestHeaders(HeaderSet aHeaders) {
		if (aHeaders == null) {
			return null;
		} else {
			if (aHeaders instanceof RequestHeaders) {
				return (RequestHeaders) aHeaders;
			} else {
				DEBUG
				.println("aHeaders ! instanceof RequestHeaders IllegalArgumentException");
				throw new IllegalArgumentException();
			}
		}
	}
}
