/*
 * Implements the connection factory by handing every open to GCFConnector. The plain open returns
 * a live connection; the data stream helpers open a stream-typed connection, take one data stream
 * from it, then close the connection before returning, so the caller holds only the stream and
 * must close it.
 */
package com.galrara.j2me.midp.legacy;

import com.galrara.gcf.GCFConnector;
import com.galrara.j2me.framework.service.io.connection.ConnectionFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class LegacyConnectionFactory implements ConnectionFactory {
    public Connection open(String aURI, int aMode, boolean aTimeouts) throws IOException {
        // Mode and timeout flag pass through unchanged; unlike the stream helpers, the returned
        // connection stays open and the caller must close it.
        return GCFConnector.open(aURI, aMode, aTimeouts, GCFConnector.ANY_CONNECTION_TYPE);
    }

    public DataInputStream openDataInputStream(String aURI) throws IOException {
        InputConnection con = (InputConnection)GCFConnector.open(aURI, Connector.READ, false,
            GCFConnector.INPUT_STREAM_CONNECTION_TYPE);
        DataInputStream is;
        // The connection is closed before returning, even if the stream fails, so the caller
        // holds only the stream.
        try {
            is = con.openDataInputStream();
        } finally {
            con.close();
        }
        return is;
	}

    public DataOutputStream openDataOutputStream(String aURI) throws IOException {
        // Opened write-only without timeouts; the cast throws ClassCastException if the returned
        // connection is not an OutputConnection.
        OutputConnection con = (OutputConnection)GCFConnector.open(aURI, Connector.WRITE, false,
            GCFConnector.OUTPUT_STREAM_CONNECTION_TYPE);
        DataOutputStream os;
        // As with the input stream, the finally block closes the connection even when opening the
        // stream throws, and that IOException still reaches the caller.
        try {
            os = con.openDataOutputStream();
        } finally {
            con.close();
        }
        return os;
    }
}
