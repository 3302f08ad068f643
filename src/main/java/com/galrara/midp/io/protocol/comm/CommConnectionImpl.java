/*
 * Serial port connection as a stream end point whose baud rate is read and set through native
 * calls on iNativePeerHandle, with the native library loaded at class initialization. Negative
 * native results are routed first to the comm session's checker and then to the inherited one.
 */
package com.galrara.midp.io.protocol.comm;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.javax.comm.CommConnectionSession;

import java.io.IOException;

import javax.microedition.io.CommConnection;

public final class CommConnectionImpl
    extends StreamConnectionEndPoint
    implements CommConnection
{
    static
    {
        // Loaded once per class initialization, before any native method of an instance can be
        // called.
        VmPort.getInstance().System_loadLibrary("j9_23_comm");
    }

    
    CommConnectionImpl(URI aUri, ConnectionSession aSession, int aMode)
        throws IOException
    {
        super(aSession, aUri, aMode);
    }

    
    // --------------------------------------------------------------------

	/** 
 	 * @see javax.microedition.io.CommConnection#getBaudRate()
 	 */
    public int getBaudRate()
    {
        // The native value is returned as it comes back, without passing through checkError.
        return _getBaudRate(iNativePeerHandle);
    }

    
    private native int _getBaudRate(int aNativeHandle);

    // --------------------------------------------------------------------

	/** 
 	 * @see javax.microedition.io.CommConnection#setBaudRate(int)
 	 */
    public int setBaudRate(int aRate)
    {
        return _setBaudRate(iNativePeerHandle, aRate);
    }
    
    private native int _setBaudRate(int aNativeHandle, int aRate);

    // --------------------------------------------------------------------

	public int checkError(int aError)
	    throws IOException
    {
        // Only negative codes are checked: 9600 is returned unchanged, while -5 is offered to the
        // comm session's checker and then to the inherited one.
        if (aError < 0)
        {
            CommConnectionSession.checkError(aError);
            super.checkError(aError);
        }
        return aError;
    }
}
