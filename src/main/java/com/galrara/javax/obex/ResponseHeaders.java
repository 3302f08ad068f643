package com.galrara.javax.obex;

import java.io.IOException;

/**
 * This class represents a set of response headers received or sent on an
 * OBEX operation.
 */
public final class ResponseHeaders extends Headers {

    /**
     * The integer value of the response code to which the response headers will
     * be applied.
     */
    private int iResponseCode;
    /**
     * Creates a new set of response headers.
     * 
     * @param aResponseCode the integer value of the response code to which 
     * to which the response headers will be applied. 
     */
    public ResponseHeaders(int aResponseCode) {
        iResponseCode = aResponseCode;
    }

    /**
     * Creates a new set of response headers, copying response headers from a 
     * set of response headers already in existence.
     */
    ResponseHeaders(ResponseHeaders aOriginal) {
        // A null original yields an empty set and leaves the response code at 0.
        if (aOriginal != null) {
            super.copy(aOriginal);
            iResponseCode = aOriginal.iResponseCode;
        }
       
    }

    /**
     * Returns the response code that will be sent to the client.
     * @see javax.obex.HeaderSet#getResponseCode()
     */
    public int getResponseCode() throws IOException {
        return iResponseCode;
    }

}
