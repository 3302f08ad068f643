/*
 * Sends an OBEX PUT from bytes held in iBuffer, a buffer of iCapacity bytes. The first packet
 * carries only the caller's headers, and each later continue packet carries a BODY slice taken
 * from the buffer. endOperation sends the closing packet: the remaining bytes as END_BODY, or only
 * the headers when the output stream was never opened. A reply other than continue ends the put
 * and returns the connection to CONNECTED.
 */
package com.galrara.javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ClientPutOperation extends ClientOperation implements ByteSink,
	ByteSource {

	ClientPutOperation(ClientConnection aConnection, int aOperation,
		int aConnectionState, Headers aRequestHeaders, int aMaxPacketLength)
		throws IOException {
		super(aConnection, aOperation, aConnectionState, aMaxPacketLength);
		iHeadersOut = aRequestHeaders;
		iBuffer = new byte[iCapacity];
	}

	public void streamClosed(OutputStream aStream) throws IOException {
		DEBUG.println("ClientPutOperation.streamClosed()");
		// After abort this flag is off, so closing the stream sends nothing further.
		if (flushBeforeClose) {
			//normal outputStream.close();
			endOperation();
		}
	}

	public void streamClosed(InputStream aStream) throws IOException {
	}

	protected ByteSink getSink() {
		return this;
	}

	protected ByteSource getSource() {
		return this;
	}

	protected void handleResponse(Response aResponse) throws IOException {
		iHeadersIn = aResponse.getHeaders();
		// Any reply but continue (144) ends a put: 160 completes it, another code refuses it. The
		// connection then moves from iConnectionState back to CONNECTED without sending anything.
		iCompleted = (aResponse.getResponseCode() != OBEX.RC_CONTINUE_FINAL);
		if (iCompleted)
			iClientConnection.endOperation(iOperation, iConnectionState);
	}

	public final int getResponseCode() throws IOException {
		DEBUG.println("ClientPUTOperation.getResponseCode()");
		synchronized (iStreamConnetionState) {
			// Sends the final packet first if it is still owed; unlike the GET form, it makes no
			// ensureOpen check.
			endOperation();
			return iHeadersIn.getResponseCode();
		}
	}

	protected RequestHeaders getRequestHeaders() throws IOException {
		DEBUG.println("ClientOperation.getRequestHeaders() + ");
		RequestHeaders requestHeaders = null;
		// Example: with iSendOffSet 0, iNoBytesToSend 100 and 300 buffered, a later packet carries
		// bytes 0 to 99, leaving offset 100 and 200 bytes.
		if (iHeadersOut != null) {
			requestHeaders = new RequestHeaders((RequestHeaders) iHeadersOut);
			iHeadersOut = null;
		} else {
			requestHeaders = new RequestHeaders();
			requestHeaders.append(new ByteSequenceHeader(Header.BODY_ID,
				iBuffer, iSendOffSet, iNoBytesToSend));
			iNoBytesInBuffer -= iNoBytesToSend;
			iSendOffSet += iNoBytesToSend;
		}
		DEBUG.println("ClientOperation.getRequestHeaders() - ");

		return requestHeaders;
	}

	protected final void endOperation()
		throws IOException {
		DEBUG.println("ClientPutOperation.endOperation()");
		if (iCompleted == false) {
			// With no output stream ever opened, the final PUT carries only the pending headers
			// and no body header.
			if (iOutputStreamOpened == false) {
				DEBUG
				.println("ClientPutOperation.sendDeleteifOutputStreamsNotOpened  + iClientConnection.delete(null);");
				Response response = iClientConnection.endOperation(
					OBEXConnection.PUT | OBEXConnection.FINAL, iConnectionState,
					(RequestHeaders) iHeadersOut);
				this. iHeadersIn = response.getHeaders();
				iCompleted = true;
				DEBUG
				.println("ClientPutOperation.endOperationAndSendDeleteIfNeeded  - iClientConnection.delete(null);");
			} else {
				super.endOperation();
			}
		}
	}

	protected final boolean sendRemainingBytes() throws IOException {

		// Returns true when it sent the final packet itself, so the superclass skips its empty
		// END_BODY.
		if ((iBuffer != null) && (iNoBytesInBuffer > 0)) {
			DEBUG.println("+Client Operation  endOperation send remaining");
			// Headers not yet sent go first on their own when they and the rest do not fit one
			// packet; a refusal of them ends the put.
			if (iHeadersOut != null
				&& iHeadersOut.getLength() + iNoBytesInBuffer > iCapacity) {
				continueOperation();
				if (iCompleted) {
					return true;
				}
			}

			if (iHeadersOut == null)
				iHeadersOut = new RequestHeaders();

			DEBUG
			.println("+Client Operation  endOperation send remaining from " + iSendOffSet + " to" +
				iNoBytesInBuffer);

			iHeadersOut.append(new ByteSequenceHeader(Header.END_BODY_ID,
				iBuffer, iSendOffSet, iNoBytesInBuffer));
			Response requestDone = iClientConnection.endOperation(
				(iOperation | OBEXConnection.FINAL), iConnectionState,
				(RequestHeaders) iHeadersOut);
			this. iHeadersIn = requestDone.getHeaders();
			// Dropping the buffer makes a second call return false.
			iBuffer = null;
			iNoBytesInBuffer = 0;
			DEBUG.println("- Client Operation  endOperation send remaining");
			return true;
		}
		return false;
	}

	public int readBytes(byte[] aBuffer, int aOffset, int aLength)
		throws IOException {
		// A put has nothing to read, so every read fails.
		throw new IOException();
	}
}
