package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

/**
 * An implementation of the SocketConnection interface.
 */
public class SocketConnectionImpl extends StreamConnectionEndPoint
    implements SocketConnection {

    /**
     * Constructor.
     * 
     * Call the base class.
     * 
     * @param aSession Reference of the ConnectionSession
     * @param aUri The URI used to create the object
     * @param aMode
     * @exception IOException 
     */
    public SocketConnectionImpl(ConnectionSession aSession, 
                                URI aUri, int aMode) throws IOException {
        // SocketServerConnectionImpl passes itself as the session and a null URI when it builds
        // accepted connections.
        super(aSession, aUri, aMode);
    }

    /**
     * Gets socket options of the current connection
     * @param aOption   Option
     * @return          int
     * @exception java.io.IOException   IOException 
     */
    public final int getSocketOption(byte aOption) throws IOException {

        // check valid options
        checkOption(aOption);
        
        // send call to the adapter
        return getIntValue(aOption);
    }

    /**
     * Sets socket options of the current connection.
     * @param aOption   Option
     * @param aValue    Value
     * @exception java.io.IOException   IOException 
     * @exception IllegalArgumentException 
     */
    public final void setSocketOption(byte aOption, int aValue) 
        throws IOException {
        // validate interface overhead
        checkOption(aOption);
        // The option is checked first, so an unknown option is reported ahead of a negative value;
        // negative values are rejected for every option.
        if (aValue < 0) {
            throw new IllegalArgumentException("Value");
        }
        // send call to the adapter
        setValue(aOption, aValue);
    }
    
    /**
     * Checks for the value of the parameter.
     * @param aOption Option
     */
    private static void checkOption(byte aOption) {
        // Both get and set pass through here, so only the five SocketConnection option constants
        // reach the adapter; any other byte throws IllegalArgumentException.
        switch (aOption) {
        case KEEPALIVE:
        case LINGER:
        case RCVBUF:
        case SNDBUF:
        case DELAY:
            break;
            
        default:
            throw new IllegalArgumentException("Option");
        }
        
    }
    
}
