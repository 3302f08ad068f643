/*
 * Receive-only cell broadcast message connection. It reuses the generic message server connection,
 * supplies a fixed receive permission record, and rejects every send with an IOException.
 */
package com.galrara.midp.io.protocol.cbs;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.MessageServerConnectionImpl;
import com.galrara.javax.wireless.messaging.PermissionRecord;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;

final class CBSConnectionImpl
    extends MessageServerConnectionImpl
{
    private static final String CBS_IS_RECEIVE_ONLY = "CBS is receive only!";
    
    
    /**
     * One record is shared by all instances. Only the permission name is given; the other fields
     * are null or zero.
     */
    private static final PermissionRecord PERMISSION_RECORD = 
    	new PermissionRecord(null, 0, 0, 0, 
    			"javax.wireless.messaging.cbs.receive");

    CBSConnectionImpl(ConnectionSession aSession, final URI aUri, final int aMode)
     throws IOException
    {
        super(aSession, aUri, aMode);
        
    }

	protected PermissionRecord getPermissionRecord()
    {
	    return PERMISSION_RECORD;
    }
	
    public void send(final Message aMsg)
    throws IOException, InterruptedIOException
    {
    	// Throws for any message, including null, without touching the connection.
    	throw new IOException(CBS_IS_RECEIVE_ONLY);
    }
}
