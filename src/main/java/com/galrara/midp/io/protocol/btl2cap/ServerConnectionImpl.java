/*
 * Accepts incoming L2CAP connections for a server URI, first opening the notifier if needed, then
 * building a ConnectionImpl tied to this notifier and binding it natively through init.
 */
package com.galrara.midp.io.protocol.btl2cap;

import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnectionNotifier;
import com.galrara.javax.bluetooth.BluetoothManager;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;

final class ServerConnectionImpl
    extends BluetoothConnectionNotifier
    implements L2CAPConnectionNotifier
{

    ServerConnectionImpl(URI uri, int mode)
        throws IOException
    {
        super(uri, mode);
    }


    // --------------------------------------------------------------------

	/** 
 	 * @see javax.bluetooth.L2CAPConnectionNotifier#acceptAndOpen()
 	 */
    public L2CAPConnection acceptAndOpen()
        throws IOException
    {
        BluetoothManager.getInstance().checkPowerOn();

        // The check and the open run together under the close lock, so the first accept opens the
        // notifier, and a close holding the same lock cannot interleave with them.
        synchronized (this.iCloseOperation.getLock())
        {
	        // state 0: not yet opened
	        if (iState == INITIAL)
	        {
	        	open();
	        }
        }
        
        // This notifier acts as the connection's session, and the connection takes its URI, mode
        // and iSymbianUID.
        ConnectionImpl connection =
            new ConnectionImpl(iUri, this, iMode, iSymbianUID);

        // state 2: notifier was closed meanwhile
        if (iState == CLOSED)
        {
            throw new InterruptedIOException();
        }

        // init runs only after the closed check, so for a notifier closed meanwhile the caller
        // gets InterruptedIOException and no native binding is attempted.
        connection.init();

        return connection;
    }
}
