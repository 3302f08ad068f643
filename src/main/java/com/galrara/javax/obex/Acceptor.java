package com.galrara.javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * OBEX session notifier over any stream notifier: each accepted transport connection becomes an
 * OBEX server session.
 */
public final class Acceptor implements SessionNotifier {

    private final StreamConnectionNotifier iNotifier;

    private final int iMaxPacketLength;

    public Acceptor(final StreamConnectionNotifier aNotifier, final int aMaxPacketLength) {
        iNotifier = aNotifier;
        iMaxPacketLength = aMaxPacketLength;
    }

    public Connection acceptAndOpen(final ServerRequestHandler aHandler) throws IOException {
        return acceptAndOpen(aHandler, null);
    }

    public Connection acceptAndOpen(final ServerRequestHandler aHandler,
            final Authenticator aAuthenticator) throws IOException {
        // Checked before accepting, so a null handler never takes a transport connection.
        if (aHandler == null) {
            throw new NullPointerException();
        }
        return open(iNotifier.acceptAndOpen(), aHandler, aAuthenticator, iMaxPacketLength);
    }

    public void close() throws IOException {
        iNotifier.close();
    }

    /**
     * Starts an OBEX server session on an accepted transport connection. Returns once the
     * client's first request has been read; a thread of the session serves the rest.
     */
    public static ServerConnection open(final StreamConnection aConnection,
            final ServerRequestHandler aHandler, final Authenticator aAuthenticator,
            final int aMaxPacketLength) throws IOException {
        // Blocks in waitForConnection until the first request arrives. An IOException there
        // propagates to the caller.
        final ServerConnection connection = new ServerConnection(aConnection, aHandler,
            aAuthenticator, aMaxPacketLength);
        connection.waitForConnection();
        return connection;
    }
}
