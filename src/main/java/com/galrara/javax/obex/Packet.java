package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.obex.HeaderSet;

/**
 * This abstract class is the blueprint for a OBEX packet. It should be
 * implemented by both a <code>Request</code> and <code>Response</code>;
 */
abstract class Packet {

	// The maximum packet length allowed as negotiated in the initial connect/
	// connect response.
	protected int iMaxLength;

	// The length of the packet.
	protected int iLength;

	// The set of headers contained within the packet.
	protected Headers iHeaders;

	// Create a new Packet with a given maximum length.
	protected Packet(int aMaxLength) {
		iMaxLength = aMaxLength;
	}

	/**
	 * Creates a new Packet with a given maximum length and a set of headers.
	 * 
	 * @param aMaxLength
	 *            the maximum packet length.
	 * @param aConnectionIdHeader
	 *            an optional connection ID header to include with the packet.
	 * @param aHeaders
	 *            the headers contained within the packet.
	 * 
	 * @throws IOException
	 *             if an error occurs.
	 */
	protected Packet(int aMaxLength, Header aConnectionIdHeader,
			Headers aHeaders) throws IOException {
		iMaxLength = aMaxLength;

		iHeaders = aHeaders;
		DEBUG.printlnVerbose("new Packet + : , maxLength:" + aMaxLength
				+ " getHeaderLength():  " + getHeaderLength()
				+ " iHeaders.getLength(): " + iHeaders.getLength());
		// Throws at construction if the packet header plus all headers already exceed the
		// negotiated maximum.
		iLength = ensureLength(getHeaderLength() + iHeaders.getLength());

		// Insert the connection ID header unless a target header is already present.
		if (aConnectionIdHeader != null && iHeaders.find(HeaderSet.TARGET) == null) {
			iLength = ensureLength(iLength + aConnectionIdHeader.getLength());
			iHeaders.insertAt(aConnectionIdHeader, 0);
		}
		DEBUG.printlnVerbose("new Packet- ");
	}

	/**
	 * Leaves the maximum length unchanged so the packet can be refilled and sent again.
	 */
	void reset() {
		getHeaders().clear();
		iLength = 0;
	}

	/**
	 * Returns the headers associated with the packet.
	 */
	final Headers getHeaders() {
		return iHeaders;
	}

	/**
	 * Must be called after headers change so the written length field matches them.
	 */
	void refresh() throws IOException {
		iLength = ensureLength(getHeaderLength() + iHeaders.getLength());
	}

	/**
	 * Ensures that the specified length is not greater than the maximum length
	 * as previously negotiated.
	 * 
	 * @param aLength
	 *            the length to check.
	 * 
	 * @return the length.
	 * 
	 * @throws IOException
	 *             if the length is greater than the maximum length previously
	 *             negotiated.
	 */
	protected int ensureLength(int aLength) throws IOException {
		if (aLength > iMaxLength) {
			DEBUG.println("Max packet length exceeded: " + aLength + " > "
					+ iMaxLength);
			throw new IOException("Max packet length exceeded: " + aLength
					+ " > " + iMaxLength);
		}

		return aLength;
	}

	protected int readLength(DataInput aInput) throws IOException {
		// The wire length is an unsigned 16-bit value, 0 to 65535, checked against the negotiated
		// maximum before any headers are read.
		return ensureLength(aInput.readUnsignedShort());
	}

	protected abstract int getHeaderLength();

	protected abstract void read(DataInput aInput) throws IOException;

	protected abstract void write(DataOutput aOutput) throws IOException;

}
