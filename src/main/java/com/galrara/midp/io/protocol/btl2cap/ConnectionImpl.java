/*
 * Implements an L2CAP Bluetooth connection as a datagram end point whose operations go to a native
 * peer through iNativePeerHandle, with the native library loaded when the class is initialized. A
 * client connection is built with a zero UID and opened by Protocol, while the server notifier
 * passes its own iSymbianUID and then calls init to bind the native peer. MTU queries and datagram
 * transfer delegate to inherited helpers, ready calls a native method, and negative native results
 * reach the error checkers through checkError. An authorization flag, guarded by a per-instance
 * lock, can only move from false to true.
 */
package com.galrara.midp.io.protocol.btl2cap;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.DatagramConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnection;
import com.galrara.javax.bluetooth.BluetoothConnectionSession;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

final class ConnectionImpl
    extends DatagramConnectionEndPoint
    implements L2CAPConnection, BluetoothConnection
{
    /**
     * Copied from the accepting notifier; zero when the connection comes from the three-argument
     * client constructor.
     */
    private int iSymbianUID;
    private boolean iAuthorized;
    /**
     * Monitor for iAuthorized, exposed through getAuthorizationLock so code outside this class can
     * synchronize on the same object that isAuthorized and setAuthorized use.
     */
    private Object iAuthorizationLock;
    
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode)
        throws IOException
    {
        this(aUri, aSession, aMode, 0);
    }
    
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode, int aSymbianUID)
        throws IOException
    {
        super(aSession, aUri, aMode);
        iSymbianUID = aSymbianUID;
        // Assigned only here, so every caller of getAuthorizationLock gets the same object for the
        // life of the connection.
        iAuthorizationLock = new Object();
    }
    
    static 
    {
        // Runs once at class initialization, before any instance exists, so the native methods
        // below can be bound when first called.
        VmPort.getInstance().System_loadLibrary("j9_23_bluetooth_obex");
    }
    
    void init()
    throws IOException
    {
        // A negative result from _init goes through checkError; a zero or positive result is
        // discarded.
        checkError(_init(iNativePeerHandle));
    }
    
    private native int _init(int aNativeHandle);


    // --------------------------------------------------------------------

	/** 
 	 * @see javax.bluetooth.L2CAPConnection#getReceiveMTU()
 	 */
    private static final int GET_RECEIVE_MTU = 0;
    
    public int getReceiveMTU() 
    throws IOException
    { 
    	// GET_RECEIVE_MTU (0) selects the receive MTU in the inherited getIntValue query, and
    	// GET_TRANSMIT_MTU (1) selects the transmit MTU.
    	return getIntValue(GET_RECEIVE_MTU);
    }

    // --------------------------------------------------------------------

	/** 
 	 * @see javax.bluetooth.L2CAPConnection#getTransmitMTU()
 	 */
    private static final int GET_TRANSMIT_MTU = 1;

    public int getTransmitMTU() 
    throws IOException
    {
    	return getIntValue(GET_TRANSMIT_MTU);
    }
    
    // --------------------------------------------------------------------


	/** 
 	 * @see javax.bluetooth.L2CAPConnection#send(byte[])
 	 */
    public void send(byte[] aData)
    throws IOException
    {
        sendDatagram(aData, null);
    }

    // --------------------------------------------------------------------

	/** 
 	 * @see javax.bluetooth.L2CAPConnection#receive(byte[])
 	 */
    public int receive(byte[] aInBuf) 
    throws IOException
    {
    	return receiveDatagram(aInBuf);
    }

    // --------------------------------------------------------------------

	/** 
 	 * @see javax.bluetooth.L2CAPConnection#ready()
 	 */
    public boolean ready() 
    throws IOException
    {
    	boolean isReady = false;
    	// The open check and the native query run under the close operation's lock, so other code
    	// holding that lock cannot interleave between ensureOpen and _ready.
    	synchronized (iCloseOperation.getLock())
    	{
        	ensureOpen();
        	isReady = _ready(iNativePeerHandle);
    	}
    	return isReady;
    }

    private native boolean _ready(int aNativeHandle);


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
    		// No method in this class clears the flag, so once set it stays true.
    		iAuthorized = true;
		}
	}

    // --------------------------------------------------------------------

	/**
	 * @see com.galrara.javax.bluetooth.BluetoothConnection#getEndPoint()
	 */
	public ConnectionEndPoint getEndPoint()
	{
	    // The connection is its own end point, so no separate object is wrapped.
	    return this;
	}

	public int checkError(int aError) 
	    throws IOException
    {
        // Zero and positive values are results, not errors, and pass straight through: 5 is
        // returned unchanged. A value such as -1 is offered first to the Bluetooth session's
        // checker and then to the inherited one.
        if (aError < 0)
        {
            BluetoothConnectionSession.checkError(aError);
            super.checkError(aError);
        }
        return aError;
    }
}
