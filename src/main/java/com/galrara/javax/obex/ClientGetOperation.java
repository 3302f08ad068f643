package com.galrara.javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ClientGetOperation extends ClientOperation implements ByteSource,
	ByteSink {

	/**
	 * The first request is sent from the constructor, so get() blocks until the server's first
	 * reply arrives.
	 */
	ClientGetOperation(ClientConnection aConnection, int aOperation,
		int aConnectionState, Headers aRequestHeaders, int aMaxPacketLength)
		throws IOException {
		super(aConnection, aOperation, aConnectionState, aMaxPacketLength);
		iHeadersOut = aRequestHeaders;
		continueOperation();
	}

	public void streamClosed(InputStream aStream) throws IOException {
		DEBUG.println("ClientGetOperation.streamClosed()");
	}

	public void streamClosed(OutputStream aStream) throws IOException {
	}

	protected ByteSource getSource() {
		return this;
	}

	public final int getResponseCode() throws IOException {
		DEBUG.println("ClientGETOperation.getResponseCode()");
		synchronized (iStreamConnetionState) {
			ensureOpen();
			endOperation();
			return iHeadersIn.getResponseCode();
		}
	}

	/**
	 * ClientOperation Methods
	 */
	protected RequestHeaders getRequestHeaders() throws IOException {
		DEBUG.println("ClientOperation.getRequestHeaders() + ");
		RequestHeaders requestHeaders = null;
		// The caller's headers go out once, with the first packet. Later packets carry no
		// headers: a GET request sends no body.
		if (iHeadersOut != null) {
			requestHeaders = new RequestHeaders(
				(RequestHeaders) iHeadersOut);
			iHeadersOut = null;
		} else {
			requestHeaders = new RequestHeaders();
		}
		DEBUG.println("ClientOperation.getRequestHeaders() - ");
		return requestHeaders;
	}

	protected void handleResponse(Response aResponse) throws IOException {
		DEBUG.println("ClientGetOperation.handleResponse()+ ");
		Headers headers = aResponse.getHeaders();
		getBodyHeaders(headers);
		// The headers of earlier replies are kept, but not their bodies; a header this reply
		// carries again takes the new value.
		if (iHeadersIn != null) {
			for (int i = 0; i < iHeadersIn.iHeaderCount; i++) {
				Header header = (Header) iHeadersIn.iHeaders.elementAt(i);
				if (header.iId != Header.BODY_ID && header.iId != Header.END_BODY_ID
					&& headers.find(header.iId) == null)
					headers.append(header);
			}
		}
		iHeadersIn = headers;
		// getType and getLength answer from the first response on
		addValuesFromHeaders();
		// Reply codes 144 and 16 mean more packets follow. Any other code ends the get and returns
		// the connection to CONNECTED.
		iCompleted = (aResponse.getResponseCode() != OBEX.RC_CONTINUE_FINAL)
			&& (aResponse.getResponseCode() != OBEX.RC_CONTINUE);
		if (iCompleted)
			iClientConnection.setState(OBEXConnection.CONNECTED);
		DEBUG.println("ClientGetOperation.handleResponse()-");
	}

	protected ByteSink getSink() {
		return this;
	}
}
