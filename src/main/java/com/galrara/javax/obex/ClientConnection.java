package com.galrara.javax.obex;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;

/**
 * Client side of an OBEX session. Each exchange moves iState through a required state, a
 * transition state while the packets are in flight, and a final state, so overlapping calls fail
 * the state check.
 */
public class ClientConnection extends OBEXConnection implements ClientSession {

	int iConnectResponseCode;

	public ClientConnection(StreamConnection aTransportConnection,
		int aMaxPacketLenth) throws IOException {
		// The 256 given to the superclass is replaced at once by the caller's packet length, which
		// connect() may then lower.
		super(aTransportConnection, 256);
		iConnectResponseCode = -1;
		super.iMaxPacketLength = aMaxPacketLenth;
	}

	public HeaderSet createHeaderSet() {
		return new RequestHeaders();
	}

	public HeaderSet connect(HeaderSet aHeaders) throws IOException {
		DEBUG.println("+++++++++++ ClientConnection Connect ++++++++++");

		ConnectRequest request = new ConnectRequest(255,
			16, 0, super.iMaxPacketLength, ensureRequestHeaders(aHeaders));

		ConnectResponse response = new ConnectResponse(super.iMaxPacketLength);

		request(256, 1, 2, request,
		response);

		// use the smaller of the local and remote packet sizes
		int remoteMax = response.getMaxPacketLength();
		// Both sides must fit their packets, so the smaller limit wins: local 4096 and remote 1024
		// gives 1024.
		super.iMaxPacketLength = (remoteMax < super.iMaxPacketLength) ? remoteMax : super.iMaxPacketLength;
		iConnectResponseCode = response.getResponseCode();

		DEBUG.println("+ ClientConnection Connect Response Code : " +
			iConnectResponseCode);
		// Any connect reply other than 160 moves the connection to state 256; connect() still
		// returns the reply headers rather than throwing.
		ensureConnectionResponseCode();
		return response.getHeaders();
	}

	void ensureConnectionResponseCode() {
		if (iConnectResponseCode != 160) {
			DEBUG.println("Failed to connect to remote server RC:" +
				iConnectResponseCode);
			super.iState.setState(256);
		}
	}

	public HeaderSet disconnect(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection Disconnect");
		iConnectResponseCode = -1;
		boolean throwIoExecption = false;
        // States 4 and 8 are the ones get() and put() enter. A running operation is aborted first
        // and the disconnect is still sent, but the caller then gets an IOException.
        if (super.iState.getState() == 4
            || super.iState.getState() == 8) {
        	DEBUG
        	.println("+ClientConnection.Disconnect Putting/Getting so abort");
        	super.iState.setState(2);
        	abortOperation(2); // drops any running put or get operation
        	throwIoExecption = true;
        	super.iState.setState(2);
        	DEBUG
        	.println("-ClientConnection.Disconnect Putting/Getting so abort");
        }
		// A connection left in 512 by an earlier failed disconnect is reset to 2 so it can be
		// disconnected again.
		if (super.iState.getState() == 512)
			super.iState.setState(2);
		super.iState.ensureStateAndSet(2,	128);

		RequestHeaders requestHeaders = null;
		DEBUG.println("+ClientConnection.Disconnect ensureRequestHeaders");
		try {
			requestHeaders = ensureRequestHeaders(aHeaders);
		} catch (IllegalArgumentException illArgExe) {
			// Bad headers leave the state in 512, which the check above accepts on the next
			// attempt.
			super.iState.setState(512);
			throw illArgExe;
		}
		DEBUG.println("-ClientConnection.Disconnect ensureRequestHeaders");

		boolean completed = false;
		DEBUG.println("+ClientConnection.Disconnect new Request(DISCONNECT)");
		Request req = new Request(super.iMaxPacketLength,
			129, super.iConnectionIDHeader, requestHeaders);
		DEBUG.println("-ClientConnection.Disconnect new Request(DISCONNECT)");
		Response resp = new Response(super.iMaxPacketLength);
		try {
			DEBUG.println("+ClientConnection.Disconnect request(req, resp)");
			request(req, resp);
			DEBUG.println("-ClientConnection.Disconnect request(req, resp)");
			completed = true;
		} finally {
			// Throwing from finally replaces any exception raised by request(), and skips the
			// normal state change below.
			if (throwIoExecption) {
				DEBUG
				.println("+ClientConnection.Disconnect throwIoExecption");
	            super.iState.setState(256);
				throw new IOException();
			}
			DEBUG.println("ClientConnection Disconnect completed :" +
				completed);
			super.iState.ensureStateAndSet(128,
				completed ? 256 : 512);
		}

		DEBUG.println("- ClientConnection Disconnect");

		return resp.getHeaders();
	}

	public HeaderSet setPath(HeaderSet aHeaders, boolean aBackUp,
		boolean aCreate) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection setPath");

		SetPathRequest req = new SetPathRequest(super.iMaxPacketLength,
			aBackUp, aCreate, super.iConnectionIDHeader,
			ensureRequestHeaders(aHeaders));
		Response resp = new Response(super.iMaxPacketLength);
		resp = request(2, 64,
			2, req, resp);
		return resp.getHeaders();
	}

	public HeaderSet delete(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection delete");

		// delete is refused unless connect() got 160 and no other exchange or operation is
		// running.
		if ((iConnectResponseCode != 160)
			|| (super.iState.getState() != 2)) {
			throw new IOException();
		}
		return request(130, aHeaders).getHeaders();
	}

	public javax.obex.Operation get(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection get");

		super.iState.ensureStateAndSet(2,
			4);

		// null headers are allowed here, but any HeaderSet not made by createHeaderSet() is
		// rejected. The state has already moved to 4 when this throws.
		if ((aHeaders != null) && !(aHeaders instanceof RequestHeaders)) {
			throw new IllegalArgumentException();
		}
		return new ClientGetOperation(this, 131,
			4, (RequestHeaders) aHeaders, super.iMaxPacketLength);
	}

	public javax.obex.Operation put(HeaderSet aHeaders) throws IOException {
		DEBUG.println("++++++++++++ ClientConnection put");

		super.iState.ensureStateAndSet(2,
			8);

		if ((aHeaders != null) && !(aHeaders instanceof RequestHeaders)) {
			throw new IllegalArgumentException();
		}

		// The final packet also carries the connection ID, if there is one.
		return new ClientPutOperation(this, 2, 8,
			(RequestHeaders) aHeaders, super.iMaxPacketLength
				- (super.iConnectionIDHeader != null ? FourByteHeader.LENGTH : 0));
	}

	/**
	 * The state returns to aFinalState only when the exchange completes. Any exception leaves it
	 * at 512.
	 */
	Response request(int aRequiredState, int aTransitionState, int aFinalState,
		Request aRequest, Response aResponse) throws IOException {
		super.iState.ensureStateAndSet(aRequiredState, aTransitionState);

		boolean completed = false;
		try {
			request(aRequest, aResponse);
			completed = true;
		} finally {
			super.iState.ensureStateAndSet(aTransitionState,
				(completed ? aFinalState : 512));
		}
		return aResponse;
	}

	private Response request(int aOperation, HeaderSet aHeaders)
		throws IOException {
		return request(2, 64,
			2,
			new Request(super.iMaxPacketLength, aOperation,
				super.iConnectionIDHeader, ensureRequestHeaders(aHeaders)),
			new Response(super.iMaxPacketLength));
	}

	/**
	 * Sends the request and reads the reply. If the reply is 193 and an authenticator is set, it
	 * resends with the server's challenges answered, up to 5 times, so at most 6 sends. Returns
	 * the last response code.
	 */
	private int request(Request aRequest, Response aResponse)
		throws IOException {
		int authRetries = 0;
		int rc = -1; // final response code

		// Authentication retry loop
		while (true) {
			aRequest.getHeaders().getHeaders(77,
				super.iPendingAuthenticationChallenges);

			DEBUG.println(">>>>>\t\t++++++++++++++++++=ClientConnection.request writeRequest");
			writeRequest(aRequest);
			DEBUG.println(">>>>>\t\t+ClientConnection.request readResponse");
			readResponse(aResponse);
			DEBUG.println(">>>>>\t\t- ClientConnection.request readResponse");

			// check for authentication response
			boolean authPassed = false;
			// Any exception from the authentication check counts as a failure, and the request
			// ends with an IOException.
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

			if ((rc == 193)
				&& (super.iAuthenticator != null)
				&& (authRetries < 5)) {
				DEBUG
				.println(">>>>>\t\t!!!! auth challenge from server authRetries: " +
					authRetries);
				aResponse.getHeaders().find(77);
				DEBUG
				.println(">>>>>\t\tResponse contained AUTH CHALLENGE ID");
				authenticationChallenges(aResponse.getHeaders(),
					aRequest.getHeaders());
				authRetries++;
				// The request and response are rebuilt before resending so the answered challenges
				// go out and stale reply data is not mixed in.
				aRequest.refresh();
				aResponse.reset();
				continue; // try the request sequence again;
			}
			break;
		}

		DEBUG
		.println(">>>>>\t\t+ rif ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL))");

		if ((rc == 144) || (rc == 160)) {
			DEBUG
			.println(">>>>>\t\t+ rif ((rc == OBEX.RC_CONTINUE_FINAL) || (rc == OBEX.RC_SUCCESS_FINAL)):  ");
			Headers aHeaders = aResponse.getHeaders();
			// The connection ID the server gives goes with the later requests
			Header id = aHeaders.find(203);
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
		return rc;
	}

	//	 For contiuning a operations
	void continueOperation(ClientOperation aOperation)
		throws IOException {
		DEBUG.println("ClientConnection.continueOperation(...)");
		try {
			Response response = new Response(super.iMaxPacketLength);
			request(new Request(super.iMaxPacketLength,
				((Operation) aOperation).getOperation(), super.iConnectionIDHeader, aOperation
					.getRequestHeaders()), response);
			aOperation.handleResponse(response);
		} catch (IOException e) {
			throw e;
		} finally {}
	}

	void abortOperation(int aConnectionState)
		throws IOException {
		DEBUG.println("+ ClientConnection.abortOperation()");

		// The caller picks the required state, because an operation that has finished but not
		// ended is aborted from the connection's current state.
		request(aConnectionState, 16,
			2,
			new Request(super.iMaxPacketLength, 255,
				super.iConnectionIDHeader, null), new Response(
					super.iMaxPacketLength));

		DEBUG.println("- ClientConnection.abortOperation()");
	}

	void endOperation(int aOperation, int aConnectionState)
		throws IOException {
		DEBUG.println("ClientConnection.endOperation()");
		super.iState.ensureStateAndSet(aConnectionState,
			2);
	}

	Response endOperation(int aOperation, int aConnectionState,
		RequestHeaders aRequestHeaders) throws IOException {
		DEBUG.println("ClientConnection.endOperation(...)");
		Request request = new Request(super.iMaxPacketLength, aOperation,
			super.iConnectionIDHeader, aRequestHeaders);
		Response response = new Response(super.iMaxPacketLength);
		// The same state is both required and transitional, so it stays unchanged while the final
		// packet is in flight and becomes 2 on success.
		request(aConnectionState, aConnectionState,
			2, request, response);
		return response;
	}

	private void readResponse(Response aResponse) throws IOException {
		DEBUG.println("ClientConnection.readResponse() + ");
		aResponse.read(super.iTransportInput);
		DEBUG.println("ClientConnection.readResponse() - ");	}

	private void writeRequest(Request aRequest) throws IOException {
		DEBUG.println("ClientConnection.writeRequest()");
		aRequest.write(super.iTransportOutput);
		super.iTransportOutput.flush();
	}

	/**
	 * null passes through as "no headers". Only headers from createHeaderSet() are accepted, and
	 * they are used as they are, not copied.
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
