package com.galrara.javax.obex;

import java.io.IOException;
import java.util.Vector;

import javax.obex.HeaderSet;

/**
 * This abstract class is the blueprint for a single PUT or GET operation.
 */
abstract class Operation extends ByteStreamConnection implements
		javax.obex.Operation {

	// Bytes of each packet reserved for non-body data.
	protected final static int HEADER_LENGTH = 6;

	// The operation (GET or PUT) for this operation.
	protected int iOperation;

	// The connection state during the GET or PUT.
	protected int iConnectionState;

	// True if the operation has completed.
	protected boolean iCompleted;

	// The set of headers received from the remote device.
	protected Headers iHeadersIn;

	/**
	 * Headers queued for sending; sendHeaders replaces them with a copy of the caller's set.
	 */
	protected Headers iHeadersOut;

	// The content type of the body.
	protected String iType;

	// The content length of the body.
	protected long iLength;

	// A handy buffer to use for processing the body.
	protected byte[] iBuffer;

	/**
	 * Valid length of iBuffer when reading; iNoBytesInBuffer is then the read position within it.
	 */
	protected int iBufferLength;

	protected int iNoBytesInBuffer;

	/**
	 * Used by subclasses together with iNoBytesToSend when sending from iBuffer.
	 */
	protected int iSendOffSet;

	protected int iNoBytesToSend;

	protected int iCapacity;

	protected int iMaxPacketLength;

	/**
	 * Creates a new operation with the specified maximum packet length,
	 * operation code and connection state.
	 */
	protected Operation(int aMaxPacketLength, int aOperation,
			int aConnectionState) {
		iOperation = aOperation;
		iConnectionState = aConnectionState;
		iLength = -1;
		iMaxPacketLength = aMaxPacketLength;
		// Body space per packet, e.g. a 255-byte maximum leaves 249 bytes.
		iCapacity = aMaxPacketLength - HEADER_LENGTH;
	}

	/**
	 * @see javax.obex.Operation#getEncoding
	 */
	public final String getEncoding() {
		// Not supported.
		return null;
	}

	/**
	 * @see javax.obex.Operation#getLength
	 */
	public final long getLength() {
		return iLength;
	}

	/**
	 * @see javax.obex.Operation#getType
	 */
	public final String getType() {
		return iType;
	}

	/**
	 * Continues the operation to get or send more data. This method should be
	 * implemented by the subclass to handle the respective operation.
	 */
	protected abstract void continueOperation() throws IOException;

	/**
	 * Loads the body headers, or a single end-of-body header, into iBuffer; an end-of-body header
	 * also marks the operation complete.
	 */
	protected void getBodyHeaders(Headers aHeaders) throws IOException {
		// Find the body headers (72), or failing that the end of body
		// header (73). Multiple body headers are joined in the buffer.
		Vector bodyHeaders = new Vector();
		boolean filledBuffer = false;
		aHeaders.getHeaders(Header.BODY_ID, bodyHeaders);
		int nBodyHeaders = bodyHeaders.size();
		switch (nBodyHeaders) {
		case 0:
			aHeaders.getHeaders(Header.END_BODY_ID, bodyHeaders);
			if (bodyHeaders.size() == 1) {
				iBuffer = (byte[]) ((ByteSequenceHeader) bodyHeaders
						.elementAt(0)).iRawValue;
				iBufferLength = iBuffer.length;
				iNoBytesInBuffer = 0;
				iCompleted = true;
				filledBuffer = true;
			}
			break;

		case 1:
			iBuffer = (byte[]) ((ByteSequenceHeader) bodyHeaders.elementAt(0)).iRawValue;
			iBufferLength = iBuffer.length;
			iNoBytesInBuffer = 0;
			filledBuffer = true;
			break;
		// With several body headers their bytes are joined in their order.
		default:
			iBuffer = new byte[0];
			for (int i = 0; i < nBodyHeaders; i++) {
				ByteSequenceHeader header = (ByteSequenceHeader) bodyHeaders
						.elementAt(i);
				byte[] bytes = (byte[]) header.iRawValue;
				byte[] joined = new byte[iBuffer.length + bytes.length];
				System.arraycopy(iBuffer, 0, joined, 0, iBuffer.length);
				System.arraycopy(bytes, 0, joined, iBuffer.length, bytes.length);
				iBuffer = joined;
			}
			iBufferLength = iBuffer.length;
			iNoBytesInBuffer = 0;
			filledBuffer = true;
			break;
		}

		// When no new body arrived, marking the old buffer consumed makes the next read continue
		// or report end of data.
		if (!filledBuffer && iBuffer != null) {
			iNoBytesInBuffer = iBufferLength;
		}

	}

	/**
	 * Sends the specified headers on the current operation.
	 */
	public final void sendHeaders(HeaderSet aHeaders) throws IOException {
		DEBUG.println("Operation SendHeaders ++++++++++++++++++++++=+");
		DEBUG.println("Operation SendHeaders ensureOpen()");
		ensureOpen();
		DEBUG.println("Operation SendHeaders ensureNotEnded()");

		ensureNotEnded();
		if (aHeaders == null) {
	   		   DEBUG.println("Operation SendHeaders aHeaders == null");

			throw new NullPointerException();
		}

		if (aHeaders instanceof RequestHeaders) {
			iHeadersOut = new RequestHeaders((RequestHeaders) aHeaders);
		} else if (aHeaders instanceof ResponseHeaders) {
			iHeadersOut = new ResponseHeaders((ResponseHeaders) aHeaders);
		} else {
			throw new IllegalArgumentException();
		}

		DEBUG.println("Operation SendHeaders -");

	}

	public int readBytes(byte[] aBuffer, int aOffset, int aLength)
			throws IOException {
		DEBUG.println("===== + Operation.readBytes: aOffset: " + aOffset
				+ " aLength: " + aLength + " iCapacity: " + iCapacity);

		ensureOpen();

		try {
			// If there's no data left in the buffer and we can get some more
			// then do it.
			DEBUG.println("===== Operation.readBytes: iBufferLength "
					+ iBufferLength);
			int nBytesAvailable = 0;

			// Fetches another packet only when the buffer is used up and the operation is not
			// complete; a still-empty buffer then returns -1.
			if ((nBytesAvailable = iBufferLength - iNoBytesInBuffer) == 0
					&& !iCompleted) {
				DEBUG.println("=====+ Operation.readBytes: continueOperation");

				continueOperation();
				DEBUG.println("=====- Operation.readBytes: continueOperation");
				nBytesAvailable = iBufferLength - iNoBytesInBuffer;
			}

			// If there's nothing left to read then return EOF.
			if (nBytesAvailable == 0) {
				DEBUG.println(" => -1");
				return -1;
			}
			// Copy as much data as we can as long as there actually is some.
			int nBytesToCopy = nBytesAvailable > aLength ? aLength
					: nBytesAvailable;
			System.arraycopy(iBuffer, iNoBytesInBuffer, aBuffer, aOffset,
					nBytesToCopy);

			// Adjust the offsets for the next read.
			iNoBytesInBuffer += nBytesToCopy;

			DEBUG.println(" => " + nBytesToCopy);

			DEBUG.println("===== - Operation.readBytes:");

			return nBytesToCopy;
		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * Appends at the write position, growing iBuffer just enough when the bytes don't fit.
	 */
	private void addBytesToBuffer(byte[] aBytes, int aOffset, int aLength) {

		int bufferLeft = iBuffer.length - iNoBytesInBuffer;
		int offSet = iNoBytesInBuffer > 0 ? iNoBytesInBuffer : 0;

		// If the new bytes don't fit in the space left, create a larger
		// array, copy the current contents into it and use it as iBuffer.
		if (bufferLeft < aLength) {
			// New size covers the shortfall exactly, e.g. 249 bytes with 9 free and 20 incoming
			// gives 260.
			byte[] newArray = new byte[iBuffer.length
					+ (aLength - bufferLeft)];
			System.arraycopy(iBuffer, 0, newArray, 0, iBuffer.length);
			offSet = iBuffer.length - bufferLeft;
			iBuffer = null;
			iBuffer = newArray;

		}
		System.arraycopy(aBytes, aOffset, iBuffer, offSet, aLength);
		iNoBytesInBuffer += aLength;

	}

	public void writeBytes(byte[] aBytes, int aOffset, int aLength)
			throws IOException {
		DEBUG.println("=====Operation.writeBytes: aOffset: " + aOffset
				+ " aLength: " + aLength + " iCapacity: " + iCapacity);

		ensureOpen();

		// Make sure there is room to put what we want in
		ensureBuffer();

		// Add bytes to buffer
		addBytesToBuffer(aBytes, aOffset, aLength);
		// If we have reached our capacity then
		// keep sending until the buffer is empty
		if ((iNoBytesInBuffer) >= iCapacity) {
			while (iNoBytesInBuffer > 0) {
				// Is our stream still ok are we in the right state, and not ended by the peer
				ensureOpen();
				ensureNotEnded();
				// Tell the subclass how many bytes it can send
				// in this packet
				iNoBytesToSend = iNoBytesInBuffer > iCapacity ? iCapacity
						: iNoBytesInBuffer;
				DEBUG.println("=====Operation.writeBytes: + continueOperation()"
						+ " iNoBytesInBuffer " + iNoBytesInBuffer
						+ " , iCapacity " + iCapacity);
				continueOperation();
				DEBUG.println("=====Operation.writeBytes: - continueOperation()");
			}
			// Dropping the buffer lets ensureBuffer allocate a fresh one sized to iCapacity on the
			// next write.
			iBuffer = null;
			iNoBytesInBuffer = 0;
			iNoBytesToSend = 0;
			iSendOffSet = 0;
		}

		DEBUG.println("=====Operation.writeBytes - buffer left"
				+ " iOffset :  " + iNoBytesInBuffer);

	}

	private void ensureBuffer() {
		if (iBuffer == null) {
			iBuffer = new byte[iCapacity];
		}
	}

	/**
	 * Ensures that the current operation hasn't ended, else it throws an
	 * IOException.
	 */
	protected void ensureNotEnded() throws IOException {
		if (iCompleted) {
			DEBUG
					.println("ensureNotEnded we are completed throw IOException!");
			throw new IOException();
		}
	}

	/**
	 * Returns the connection state of the operation.
	 */
	protected int getConnectionState() {
		return iConnectionState;
	}

	/**
	 * Returns the operation (GET or PUT) for the current operation.
	 */
	protected int getOperation() {
		return iOperation;
	}

	/**
	 * Returns true if the operation has completed.
	 */
	protected boolean isComplete() {
		return iCompleted;
	}

	/**
	 * @see javax.obex.Operation#getResponseCode()
	 */
	public abstract int getResponseCode() throws IOException;

	/**
	 * @see javax.obex.Operation#getReceivedHeaders()
	 */
	public abstract HeaderSet getReceivedHeaders() throws IOException;

	/**
	 * @see javax.obex.Operation#abort()
	 */
	public abstract void abort() throws IOException;

}
