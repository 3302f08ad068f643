/*
 * Checks runtime permissions for MMS operations: a lazily created shared instance forwards each
 * open, send or receive check to Security.ensurePermission, passing the permission name twice.
 */
package com.nokia.javax.wireless.messaging;

import com.galrara.midp.runtime.Security;

/**
 * Manages permissions for the Nokia MMS API.
 *
 */
public final class PermissionManager {

    /**
     * Created on the first getInstance call and reused after that; the synchronized getter keeps
     * concurrent first calls from creating two instances.
     */
    private static PermissionManager sInstance;

    private static final String PERMISSION_OPEN =
        "javax.microedition.io.Connector.mms";

    private static final String PERMISSION_SEND =
        "javax.wireless.messaging.mms.send";

    private static final String PERMISSION_RECEIVE =
        "javax.wireless.messaging.mms.receive";

    /**
     * Returns singleton
     */
    public static final synchronized PermissionManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionManager();
        }
        return sInstance;
    }

    /**
     * Checks permission for Connector.open()
     */
    public final void checkOpenPermission() {
        Security.ensurePermission(
            PERMISSION_OPEN, PERMISSION_OPEN, null);
    }

    /**
     * Checks permission for sending
     */
    public final void checkSendPermission(int numberOfRecipients) {
        // The recipient count goes in as the only string parameter, so 3 recipients gives {"3"};
        // the open and receive checks pass null instead.
        String stringParams[] = new String[] {
            Integer.toString(numberOfRecipients)
        };
        Security.ensurePermission(PERMISSION_SEND, PERMISSION_SEND,
            stringParams);
    }

    /**
     * Checks permission for receiving
     */
    public final void checkReceivePermission() {
        Security.ensurePermission(
            PERMISSION_RECEIVE, PERMISSION_RECEIVE, null);
    }
}
