/*
 * Server-side notifier for Bluetooth GOEP. Each stream accept opens the notifier on first use,
 * then builds a ConnectionImpl bound to this notifier and its UID. The OBEX form of acceptAndOpen
 * checks the closed flag and the handler, accepts a stream, checks the flag again, and hands the
 * stream to Acceptor with 1024-byte packets. iClosed is set only after the base close returns.
 */
package com.galrara.midp.io.protocol.btgoep;

import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnectionNotifier;
import com.galrara.javax.bluetooth.BluetoothManager;
import com.galrara.javax.obex.Acceptor;
import com.galrara.javax.obex.DEBUG;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

final class ServerConnectionImpl extends BluetoothConnectionNotifier
    implements StreamConnectionNotifier, SessionNotifier
{
    final int iMaxPacketLength = 1024;
    boolean iClosed = false;
    /**
     * Constructor for server connection.
     */
    ServerConnectionImpl(URI aUri, int aMode) throws IOException { 
        super(aUri, aMode);
    }
    
    // StreamConnectionNotifier
    public StreamConnection acceptAndOpen() throws IOException {

        BluetoothManager.getInstance().checkPowerOn();

        // The INITIAL check and open() run together under the close-operation lock, so two accepts
        // cannot both run them at the same time.
        synchronized (iCloseOperation.getLock())
        {
            if (iState == INITIAL)
            {
                // open the notifier if not yet opened
                open();
            }
        }
        ConnectionImpl streamConnection =  
            new ConnectionImpl(iUri, this, iMode, iSymbianUID);

        return streamConnection;
    }
    /**
     * If the base close throws, iClosed stays false.
     */
    public void close() throws IOException {
        super.close();
        iClosed = true;
    }
	// SessionNotifier
    public javax.microedition.io.Connection acceptAndOpen(ServerRequestHandler aHandler
                                  ) throws IOException {
        checkParameters(aHandler);
        // The handler is checked here and again in the two-argument form, which receives a null
        // authenticator.
        return acceptAndOpen(aHandler, null);
    }
    public javax.microedition.io.Connection acceptAndOpen(ServerRequestHandler aHandler, Authenticator aAuthenticator
                                  ) throws IOException {
        DEBUG.println("ServerConnectionImpl acceptAndOpen +");
        checkParameters(aHandler);
        DEBUG.println("ServerConnectionImpl acceptAndOpen + streamConnection");
        StreamConnection streamConnection = acceptAndOpen();
        DEBUG.println("ServerConnectionImpl acceptAndOpen - streamConnection " + streamConnection);
        // If iClosed was set before the stream came back, this call throws InterruptedIOException
        // instead of starting an OBEX session.
        if (iClosed) {
            DEBUG.println("ServerConnectionImpl acceptAndOpen iClosed!");
            throw new InterruptedIOException();
        }
        // The session is returned once the client's first request has been read.
        return Acceptor.open(streamConnection, aHandler, aAuthenticator, iMaxPacketLength);
    }

    private void checkParameters(ServerRequestHandler aHandler)
        throws IOException, NullPointerException
    {
        // The closed check comes first, so a closed notifier given a null handler throws
        // IOException, not NullPointerException.
        if (iClosed) {
            DEBUG.println("ServerConnectionImpl checkParameters iClosed!");
            throw new IOException();
        }
        if (aHandler == null) {
            DEBUG.println("ServerConnectionImpl checkParameters NullPointerException!");
            throw new NullPointerException();
        }
    }
}
