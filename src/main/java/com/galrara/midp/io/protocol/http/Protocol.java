package com.galrara.midp.io.protocol.http;

import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;

/**
 * Protocol handler for HTTP. The JDK's HTTP client serves the connection, a ContentConnection
 * whose request goes out when its content, type, encoding or length is first asked for. The
 * connection disconnects once it and its last input stream are closed.
 */
public class Protocol extends ProtocolBase {

    public Protocol() {
        this("http");
    }

    /**
     * @param aScheme the scheme, which also names the permission
     */
    protected Protocol(String aScheme) {
        super(aScheme, null, true);
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
        throws IOException {
        // Opening an HttpURLConnection sends no request; the first content call sends it.
        final HttpURLConnection connection = (HttpURLConnection) new URL(aUri.toString()).openConnection();
        return new ContentConnection() {
            private int iStreams;
            private boolean iClosed;

            public String getType() {
                return connection.getContentType();
            }

            public String getEncoding() {
                return connection.getContentEncoding();
            }

            public long getLength() {
                // -1 when the length is not known.
                return connection.getContentLengthLong();
            }

            public synchronized InputStream openInputStream() throws IOException {
                // Each stream is counted, so the connection outlives close() until its last stream
                // is closed.
                InputStream in = new FilterInputStream(connection.getInputStream()) {
                    public void close() throws IOException {
                        // The stream is closed before the count drops, so disconnect never runs
                        // while it is open.
                        super.close();
                        streamClosed();
                    }
                };
                iStreams++;
                return in;
            }

            public DataInputStream openDataInputStream() throws IOException {
                return new DataInputStream(openInputStream());
            }

            /**
             * Output makes the request a POST of what is written.
             */
            public OutputStream openOutputStream() throws IOException {
                // Must come before getOutputStream; HttpURLConnection then sends a POST.
                connection.setDoOutput(true);
                return connection.getOutputStream();
            }

            public DataOutputStream openDataOutputStream() throws IOException {
                return new DataOutputStream(openOutputStream());
            }

            public synchronized void close() {
                iClosed = true;
                disconnect();
            }

            private synchronized void streamClosed() {
                iStreams--;
                disconnect();
            }

            private void disconnect() {
                // Disconnects only after close(), and only once no counted stream remains open.
                if (iClosed && iStreams <= 0) {
                    connection.disconnect();
                }
            }
        };
    }

    public boolean isStreamConnection(URI aUri) {
        return true;
    }

    /**
     * Push registration is refused for this protocol.
     */
    public boolean isPushSupported() {
        return false;
    }
}
