package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents a OBEX Response packet.
 */
class Response extends Packet {
    
    protected int iResponseCode;

    // The length of the response packet header: response code and length.
    private final static int HEADER_LENGTH = 3;

    /**
     * Creates a new Response with no ResponseCode and no headers.
     * @param aMaxLength
     */
    Response(int aMaxLength) {
        super(aMaxLength);
    }
    
    /**
     * Creates a new Response with a given maximum length, response code, 
     * a connection ID header and a set of response headers.
     * 
     * @param aMaxLength the maximum packet length.
     * @param aResponseCode the OBEX response code corresponding
     * @param aConnectionIdHeader
     * @param aHeaders
     */
    Response(int aMaxLength, int aResponseCode, Header aConnectionIdHeader, ResponseHeaders aHeaders) throws IOException {
         // Copies the caller's headers, so inserting the connection ID header does not change
         // them.
         super(aMaxLength, aConnectionIdHeader, new ResponseHeaders(aHeaders)); 
        iResponseCode = aResponseCode;
    }

    /**
     * Creates a new Response with a given response code and no headers.
     * @param aResponseCode the OBEX response code (SUCCESS, BAD_REQUEST etc.)
     */
    Response(int aMaxLength, int aResponseCode) {
        this(aMaxLength, aResponseCode,  new ResponseHeaders(aResponseCode));
    }

    /**
     * Creates a new Response with a given maximum length, response code, and a set of response headers.
     * @param aMaxLength the maximum packet length.
     * @param aResponseCode the OBEX response code (SUCCESS, BAD_REQUEST etc.) corresponding
     * @param aHeaders the headers contained within the packet.
     */
    Response(int aMaxLength, int aResponseCode, ResponseHeaders aHeaders) {
        super(aMaxLength);
         iResponseCode = aResponseCode;
         iHeaders = aHeaders;
         // Not checked against the maximum length here, unlike the constructor that takes a
         // connection ID header.
         iLength = getHeaderLength() + iHeaders.getLength();
     }

    /**
     * @see javax.obex.HeaderSet#getResponseCode
     */
    public final int getResponseCode() throws IOException {
        return iResponseCode;
    }

    
    protected int getHeaderLength() {
        return HEADER_LENGTH;
    }
    
    protected void read(DataInput aInput) throws IOException {
    	
    	DEBUG.printlnVerbose("+++++++Response read++++++");

        iResponseCode = aInput.readUnsignedByte();
        DEBUG.printlnVerbose("Response read iResponseCode: " + iResponseCode);

        iLength = readLength(aInput);
        DEBUG.printlnVerbose("Response read iLength: " + iLength);               

        // Headers are rebuilt on each read and tagged with the response code just received.
        iHeaders = new ResponseHeaders(iResponseCode);

        DEBUG.printlnVerbose("read iHeaders.read(aInput, iLength - HEADER_LENGTH):" + iLength);        
         // The header bytes are the packet length minus 3 for the code and length fields.
         iHeaders.read(aInput, iLength - HEADER_LENGTH);

    	   DEBUG.printlnVerbose("--------Response read------");

    }

    protected void write(DataOutput aOutput) throws IOException {
    	
    	DEBUG.printlnVerbose("+++++++Response write ++++++");

        aOutput.writeByte(iResponseCode);
        DEBUG.printlnVerbose("Response write iResponseCode: " + iResponseCode);
        
        aOutput.writeShort(iLength);
        DEBUG.printlnVerbose("Response write iLength: " + iLength);              
         iHeaders.write(aOutput);
         
    	  DEBUG.printlnVerbose("--------Response write------");

    }
}
