package com.galrara.midp.io.protocol.sms;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.MessageClientConnectionImpl;
import com.galrara.javax.wireless.messaging.PermissionRecord;

import java.io.IOException;

/**
 * An implementation of SMSConnection interface for SMS client.
 */
class SMSClientConnectionImpl extends MessageClientConnectionImpl {

    /** 
     * Permission record for SMS connections.
     */ 
    private static final PermissionRecord PERMISSION_RECORD = 
        new PermissionRecord("javax.wireless.messaging.sms.send", 2, 0, 1, null);

    /**
     * Constructor.
     * 
     * @param aSession Reference to the the ConnectionSession object
     * @param aUri The URI used to create this connection object
     * @param aMode The access mode in R,W,RW
     * @exception IllegalArgumentException Incorrect parameters
     * @exception IOException 
     */
    SMSClientConnectionImpl(ConnectionSession aSession, 
                            URI aUri, int aMode) throws IOException {
        // Protocol always passes Connector.WRITE here, whatever mode the application requested.
        super(aSession, aUri, aMode);
    }

    /**
     * Resturn the permission record.
     * @return PermissionRecord
     */
    protected PermissionRecord getPermissionRecord() {
        // All client connections share one static record, which names only the send permission and
        // has null in the last slot.
        return PERMISSION_RECORD;
    }
}
