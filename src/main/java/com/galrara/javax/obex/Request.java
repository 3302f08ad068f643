package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents a OBEX Request packet.
 */
class Request extends Packet {

    // The operation code (CONNECT, PUT etc.) of the request.
    protected int iOperation;

    // The length of the request packet header: operation code and length.
    private final static int HEADER_LENGTH = 3;
    
    /**
     * Creates a new Request with a given maximum length, an OBEX operation code, 
     * a connection ID header and a set of request headers.
     * 
     * @param aMaxLength the maximum packet length.
     * @param aOperation the OBEX operation code (CONNECT, GET, PUT ...) corresponding to 
     * this request.
     * @param aConnectionIdHeader
     * @param aHeaders the headers contained within the packet.
     * 
     * @throws IOException if an error occurs.
     */
    Request(int aMaxLength,
               int aOperation, 
               Header aConnectionIdHeader,
               RequestHeaders aHeaders) throws IOException {
        // Copies the caller's headers, so inserting the connection ID header does not change them.
        super(aMaxLength, aConnectionIdHeader, new RequestHeaders(aHeaders)); 
        iOperation = aOperation;
    }

    /**
     * Creates a new Request with a given maximum length and an
     * OBEX operation code.
     * 
     * @param aMaxLength the maximum packet length.
     * @param aOperation an OBEX operation code (CONNECT, GET, PUT ...)
     */
    Request(int aMaxLength, int aOperation) {
    	  // The length is not computed here; call refresh after adding headers and before writing.
    	  super(aMaxLength);
        iOperation = aOperation;
        iHeaders = new RequestHeaders();
    }
    
    /**
     * Returns the OBEX operation code for this request packet.
     */
    final int getOperation() {
        return iOperation;
    }

    protected int getHeaderLength() {
        return HEADER_LENGTH;
    }
    
    protected void read(DataInput aInput) throws IOException {
    	 DEBUG.printlnVerbose("++++++ Request.read +++++");

        iLength = readLength(aInput);

        DEBUG.printlnVerbose("iLength: " + iLength);

        // The header bytes are the packet length minus 3, e.g. a length of 10 leaves 7 bytes of
        // headers.
        iHeaders.read(aInput, iLength - HEADER_LENGTH);
    	 DEBUG.printlnVerbose("-------Request.read -----");

    }

    protected void write(DataOutput aOutput) throws IOException {
    	 DEBUG.printlnVerbose("++++ Request.write++++ ");
        aOutput.writeByte(iOperation);
        DEBUG.printlnVerbose("iOperation: " + iOperation);
        // Only the low 16 bits are written; ensureLength keeps the value within the negotiated
        // maximum.
        aOutput.writeShort(iLength);
        DEBUG.printlnVerbose("iLength: " + iLength);        
        iHeaders.write(aOutput);
    	 DEBUG.printlnVerbose("----Request write----- ");

    }

}
