package com.galrara.gcf;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.midp.io.GCFConnectionProtocolFinder;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Protocol handler for GCF connections.
 */
public final class GCFConnector {

    /**
     * Connection type constant specifying that the type of connection
     * is not known beforehand, and therefore the implementing class
     * must be able to return any supported connection type.
     */
    public static final int ANY_CONNECTION_TYPE = 0;

    /**
     * Connection type constant specifying that the type of connection
     * is InputStream.
     */
    public static final int INPUT_STREAM_CONNECTION_TYPE = 1;

    /**
     * Connectiuon type constant specifying that the type of connection
     * is OutputStream.
     */
    public static final int OUTPUT_STREAM_CONNECTION_TYPE = 2;

    /**
     * Internal shared table for protocols.
     */
    private static Hashtable sProtocolTable;

    /**
     * The midp2 event server shared by all sessions.
     */
    private static MIDEventServer sEventServer;

    static {
        sProtocolTable = new Hashtable();
        try {
            // If creation fails, sEventServer stays null and getServerHandle will throw
            // NullPointerException.
            sEventServer = new MIDEventServer(new String("java-comms"));
        } catch (Throwable th) {
            System.out.println("GCF initialization failed!");
            th.printStackTrace();
        }
    }

    /**
     * Returns the handle of the shared communication server.
     */
    public static int getServerHandle() {
        return sEventServer.getHandle();
    }

    /**
     * Returns a new generic connection to handle the requested protocol.
     *
     * @param aName is the URL for the connection.
     * @param aMode the access mode - one of the Connector values READ, WRITE, or READ_WRITE.
     * @param aTimeouts a flag to indicate that the caller wants timeout exceptions.
     * @param aRequiredConnectionType one of ANY_CONNECTION_TYPE,
     *      INPUT_STREAM_CONNECTION_TYPE, or OUTPUT_STREAM_CONNECTION_TYPE.
     */
    public static Connection open(String aName, int aMode,
                                  boolean aTimeouts,
                                  int aRequiredConnectionType)
            throws IOException {

        // Validate the name parameter.
        if (aName == null) {
            throw new IllegalArgumentException("Null URI");
        }

        // Check the scheme.
        // This determines the search results in the installed connection
        // protocol factories.
        int index = aName.indexOf(':');
        // The scheme must have at least one character before ':'.
        if (index < 1) {
            throw new IllegalArgumentException("Invalid URI: " + aName);
        }

        ensureScheme(aName, index);

        // Validate the connection mode.
        switch (aMode) {
            case Connector.READ:
            case Connector.WRITE:
            case Connector.READ_WRITE:
                break;

            default:
                throw new IllegalArgumentException("Invalid mode: " +
                        Integer.toString(aMode));
        }

        try {
            // Search the protocol table for an already-loaded instance
            // of the implementation of this protocol.
            String protocol = aName.substring(0, index);

            // Empty protocol name does not make any sense
            if (protocol.trim().length() == 0) {
                throw new IllegalArgumentException("Invalid URI no protocol defined");
            }
            // Factories are cached per scheme, matched case-sensitively. The Hashtable makes each
            // get and put atomic, but two threads may both resolve and store a factory for the
            // same scheme.
            ConnectionFactory factory = (ConnectionFactory)sProtocolTable.get(protocol);

            if (factory == null) {
                factory = (ConnectionFactory)GCFConnectionProtocolFinder.getConnectionProtocol(protocol);

                if (factory == null) {
                    throw new ConnectionNotFoundException("unsupported protocol");
                }

                // Update the protocol table.
                sProtocolTable.put(protocol, factory);
            }

            // If streams expected check that supported protocol is
            // stream-oriented.
            if (aRequiredConnectionType == INPUT_STREAM_CONNECTION_TYPE ||
                    aRequiredConnectionType == OUTPUT_STREAM_CONNECTION_TYPE) {
                // Stream types need a stream-oriented protocol; ANY_CONNECTION_TYPE skips this
                // check.
                if (!factory.isStreamConnection(new URI(aName))) {
                    throw new IllegalArgumentException();
                }
            }

            // everything is ready to at least try to open connection.
            return factory.openConnection(aName, aMode, aTimeouts);
        } catch (ClassCastException ex) {
            // A class that is found but is not a ConnectionFactory is reported as an unknown
            // protocol.
            throw new ConnectionNotFoundException(ex.toString());
        }
    }

    /**
     * aLength is the index of ':', so only the scheme part is checked. Any invalid character
     * throws IllegalArgumentException.
     */
    private static void ensureScheme(String aScheme, int aLength) {
        // First character must be a letter [a-zA-Z].
        ensureAlpha(aScheme.charAt(0));
        // Other chars must be scheme chars ([a-zA-Z], [0-9], '+', '-', '.').
        for (int i = 1; i < aLength; ++i) {
            ensureSchemeChar(aScheme.charAt(i));
        }
    }

    private static void ensureSchemeChar(char aChar) {
        switch(aChar) {
        case '+':
        case '-':
        case '.':
            break;
        default:
            if (aChar >= '0' && aChar <= '9') {
                break;
            }
            // fall through to check if alpha
            ensureAlpha(aChar);
        }
    }

    private static void ensureAlpha(char aChar) {
        if ((aChar >= 'A' && aChar <= 'Z') ||
            (aChar >= 'a' && aChar <= 'z')) {
            return;
        }
        throw new IllegalArgumentException();
    }

}
