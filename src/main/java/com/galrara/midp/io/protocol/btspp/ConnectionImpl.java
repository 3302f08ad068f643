/*
 * Implements a Bluetooth serial-port connection as a stream end point with the BluetoothConnection
 * extras: a UID supplied by the accepting notifier, zero for client connections; an authorization
 * flag guarded by its own lock; and error checking that sends negative codes to the Bluetooth
 * session's checker and then to the inherited one. Unlike the L2CAP variant it has no native init
 * step, so the notifier only constructs it.
 */
package com.galrara.midp.io.protocol.btspp;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnection;
import com.galrara.javax.bluetooth.BluetoothConnectionSession;

import java.io.IOException;

public final class ConnectionImpl
    extends StreamConnectionEndPoint
    implements BluetoothConnection
{
    private int iSymbianUID;
    private boolean iAuthorized;
    private Object iAuthorizationLock;
    
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode)
        throws IOException
    {
        // Client path: the UID defaults to zero.
        this(aUri, aSession, aMode, 0);
    }
    
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode, int aSymbianUID)
        throws IOException
    {
        super(aSession, aUri, aMode);
        iSymbianUID = aSymbianUID;
        // The lock is assigned only here, so isAuthorized, setAuthorized and outside holders of
        // getAuthorizationLock all synchronize on one object.
        iAuthorizationLock = new Object();
    }

    
    // --------------------------------------------------------------------

	/**
	 * @see com.galrara.javax.bluetooth.BluetoothConnection#getSymbianUID()
	 */
    public int getSymbianUID() 
    {
    	 return iSymbianUID;
    }

    // --------------------------------------------------------------------

 
	/** 
 	 * @see com.galrara.javax.bluetooth.BluetoothConnection#getAuthorizationLock()
 	 */
    public Object getAuthorizationLock()
   {
    	return iAuthorizationLock;
   }


    // --------------------------------------------------------------------

	/** 
 	 * @see com.galrara.javax.bluetooth.BluetoothConnection#isAuthorized()
 	 */
    public boolean isAuthorized()
    {
    	synchronized (iAuthorizationLock)
		{
    		return iAuthorized;
		}
    }


    // --------------------------------------------------------------------

	/**
	 * @see com.galrara.javax.bluetooth.BluetoothConnection#setAuthorized()
	 */
     public void setAuthorized()
	{
    	synchronized (iAuthorizationLock)
		{
    		// Nothing in this class resets the flag, so authorization is one-way.
    		iAuthorized = true;
		}
	}

    // --------------------------------------------------------------------

	/**
	 * @see com.galrara.javax.bluetooth.BluetoothConnection#getEndPoint()
	 */
	public ConnectionEndPoint getEndPoint()
	{
	    // The connection is itself the end point.
	    return this;
	}
	
	
	// --------------------------------------------------------------------
	
    /**
     * Negative error codes are checked by the Bluetooth session first,
     * then by the generic end point.
     */
    public int checkError(int aError)
        throws IOException
    {
        // Non-negative values skip both checkers: 3 comes back as 3.
        if (aError < 0)
        {
            BluetoothConnectionSession.checkError(aError);
            super.checkError(aError);
        }
        return aError;
    }
}
