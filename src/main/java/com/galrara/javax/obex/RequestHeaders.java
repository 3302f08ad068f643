package com.galrara.javax.obex;

import java.io.IOException;

/**
 * This class represents a set of request headers received or sent on an
 * OBEX operation.
 */
public final class RequestHeaders extends Headers {

    /**
     * Creates a new set of request headers.
     */
    public RequestHeaders() {

    }

    /**
     * Creates a new set of request headers.
     */
    RequestHeaders(RequestHeaders aOriginal) {
        // A null original gives an empty set instead of an exception.
        if (aOriginal != null) {
            super.copy(aOriginal);
        }
    }

    
    /**
     * This method may not be called on a request.
     * @see com.galrara.javax.obex.Headers#getResponseCode()
     */
    public int getResponseCode() throws IOException {
        // Requests carry no response code, so asking for one always fails.
        throw new IOException();
    }

}
