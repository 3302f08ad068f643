package com.galrara.midp.io.protocol.sms;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.MessageServerConnectionImpl;
import com.galrara.javax.wireless.messaging.PermissionRecord;

import java.io.IOException;

/**
 * An implementation of SMSConnection interface for SMS server.
 */
final class SMSServerConnectionImpl extends MessageServerConnectionImpl {
    
    /** 
     * Permission record for SMS connections.
     */ 
    private static final PermissionRecord PERMISSION_RECORD = 
        new PermissionRecord("javax.wireless.messaging.sms.send", 
                             2, 0, 1, 
                             "javax.wireless.messaging.sms.receive");

    /** 
     * Constructor
     * 
     * Call the base class.
     */ 
    public SMSServerConnectionImpl(ConnectionSession aSession, 
                                   URI aUri, int aMode) throws IOException {
        // Protocol always passes Connector.READ_WRITE for server connections.
        super(aSession, aUri, aMode);
    }
    
    /**
     * Resturn permission record.
     * @return  PermissionRecord
     */
    protected PermissionRecord getPermissionRecord() {
        // Unlike the client record, this one also names the receive permission in its last slot.
        return PERMISSION_RECORD;
    }
}
