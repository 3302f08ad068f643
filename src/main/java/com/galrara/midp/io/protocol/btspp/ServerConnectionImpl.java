/*
 * Accepts serial-port connections for a server URI by opening the notifier on first use and
 * returning a stream ConnectionImpl bound to it.
 */
package com.galrara.midp.io.protocol.btspp;

import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnectionNotifier;
import com.galrara.javax.bluetooth.BluetoothManager;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class ServerConnectionImpl
    extends BluetoothConnectionNotifier
    implements StreamConnectionNotifier
{

    ServerConnectionImpl(URI uri, int mode)
        throws IOException
    {
        super(uri, mode);
    }


    // --------------------------------------------------------------------

	/** 
 	 * @see javax.microedition.io.StreamConnectionNotifier#acceptAndOpen()
 	 */
    public StreamConnection acceptAndOpen()
        throws IOException
    {
        BluetoothManager.getInstance().checkPowerOn();

        // The INITIAL check and the open run under the close lock, so an accept and a close
        // holding that lock cannot interleave during them.
        synchronized (this.iCloseOperation.getLock())
        {
	        // state 0: not yet opened
	        if (iState == INITIAL)
	        {
	            open();
	        }
        }

        // The connection uses this notifier as its session and copies its URI, mode and
        // iSymbianUID. It is returned as built, with no closed-state check or init.
        ConnectionImpl connection =
            new ConnectionImpl(iUri, this, iMode, iSymbianUID);

        return connection;
    }
}
