/*
 * Base for client GET and PUT operations: it holds the ClientConnection and the operation's
 * connection state, and it drives abort, close and the final packet. Subclasses supply the headers
 * of each packet and handle each reply through getRequestHeaders and handleResponse. endOperation
 * sends the closing packet with an END_BODY header unless sendRemainingBytes has already sent one,
 * then copies length and type from the received headers. iCompleted and iOperationEnded decide
 * whether a final packet is still owed and which state abort must start from.
 */
package com.galrara.javax.obex;

import java.io.IOException;

import javax.obex.HeaderSet;

abstract class ClientOperation extends Operation {

	/**
	 * Set once endOperation has run; abort combines it with iCompleted to choose its state.
	 */
	protected boolean iOperationEnded;

	protected ClientConnection iClientConnection;
    /**
     * ClientPutOperation.streamClosed reads this; with it off, closing the stream sends no final
     * packet.
     */
    boolean flushBeforeClose = true;  // gets switched off when abort

	protected ClientOperation(ClientConnection aConnection, int aOperation,
		int aConnectionState, int aMaxPacketLength) throws IOException {
		super(aMaxPacketLength, aOperation, aConnectionState);
		iOperationEnded = false;
		iClientConnection = aConnection;
	}

	/**
	 * Operation Methods
	 */
	public final void abort() throws IOException {
		DEBUG
		.println("!!!!!!!!!!!!!!!1ClientOperation abort + ");
		synchronized (iStreamConnetionState) {
			ensureOpen();
			// Example: a GET whose last reply finished it has already set the connection to
			// CONNECTED, so abort passes the connection's current state instead of GETTING.
			iClientConnection
			.abortOperation(
				((iCompleted == true) && (iOperationEnded == false)) ? iClientConnection
					.getState()
					: iConnectionState);
			DEBUG.println("ClientOperation abort + close");
	        flushBeforeClose = false; //switch close flush off
			close();
			DEBUG.println("ClientOperation abort - close");
		}
		DEBUG
		.println("!!!!!!!!!1ClientOperation abort - ");
	}

	/**
	 * ByteStreamConnection Methods
	 *
	 */
	public void close() throws IOException {
		DEBUG.println("ClientOperation close  +");
		synchronized (iStreamConnetionState) {
			// Repeated close calls after the first do nothing.
			if (iStreamConnetionState.getState() != ConnectionState.CLOSED) {
				DEBUG
				.println("ClientOperation close  +: iStreamConnetionState.setState(States.CLOSED) Should be ConnectionState.CLOSED: -1");
				iStreamConnetionState.setState(ConnectionState.CLOSED);
				DEBUG
				.println("ClientOperation close  +:   iStreamConnetionState.getState()" +
					iStreamConnetionState.getState());

				super.close();
			}
		}
		DEBUG.println("ClientOperation close  -");
	}


	/**
	 * Contiuning OperationMethosds
	 */

	public final HeaderSet getReceivedHeaders() throws IOException {
		ensureOpen();
		DEBUG.println("ClientOperation.getReceivedHeaders()");
		synchronized (iStreamConnetionState) {
			return iHeadersIn;
		}
	}

	protected abstract RequestHeaders getRequestHeaders() throws IOException;

	protected abstract void handleResponse(Response aResponse)
		throws IOException;

	protected void continueOperation() throws IOException {
		iClientConnection.continueOperation(this);
	}

	/**
	 * ClientOperation Methods
	 */

	protected RequestHeaders ensureRequestHeaders(HeaderSet aHeaders) {
		// Unlike the connection's check, null is refused here and the headers are copied.
		if (aHeaders == null) {
			throw new NullPointerException();
		} else {
			if (!(aHeaders instanceof RequestHeaders)) {
				throw new IllegalArgumentException();
			}
			return new RequestHeaders((RequestHeaders) aHeaders);
		}
	}

	/**
	 * Default has no buffered body, so endOperation falls back to an empty END_BODY.
	 */
	protected boolean sendRemainingBytes() throws IOException {
		return false;
	}

	protected void endOperation() throws IOException {
		DEBUG
		.println("+ Client Operation  endOperation ");
		synchronized (iStreamConnetionState) {
			iOperationEnded = true;
			// Runs only once, since iCompleted is set at the end. It is skipped when the
			// connection is already DISCONNECTED.
			if (iCompleted == false && iClientConnection.getState() != OBEXConnection.DISCONNECTED) {

				if (sendRemainingBytes() == false) {
					if (iHeadersOut == null)
						iHeadersOut = new RequestHeaders();
					// Example: for GET this sends GET|FINAL with an empty END_BODY and the pending
					// headers.
					byte empty[] = new byte[]{};
					iHeadersOut.append(new ByteSequenceHeader(
						Header.END_BODY_ID, empty));
					DEBUG
					.println("+++++ Client Operation  iClientConnection.endOperation");
					// final bit set on the operation code
					Response requestDone = iClientConnection.endOperation(
						(iOperation | OBEXConnection.FINAL),
						iConnectionState, (RequestHeaders) iHeadersOut);
					DEBUG
					.println("----- Client Operation  iClientConnection.endOperation");

					iHeadersIn = requestDone.getHeaders();
				}
				// Runs even when sendRemainingBytes sent the packet and stored the reply itself.
				addValuesFromHeaders();
				iCompleted = true;
			}
		}
		DEBUG
		.println("- Client Operation  requestDone Send End Body");
	}

	void addValuesFromHeaders() {
		// These casts throw if the server sends the length or type header with another value type.
		FourByteHeader byteHeader = (FourByteHeader) iHeadersIn
		.find(HeaderSet.LENGTH);
		if (byteHeader != null) {
			iLength = ((Long) byteHeader.getValue()).longValue();
		}
		ASCIIHeader headerValue = (ASCIIHeader) iHeadersIn
		.find(HeaderSet.TYPE);
		if (headerValue != null)
			iType = (String) headerValue.getValue();
	}

}
