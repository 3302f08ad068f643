/*
 * Starts single-MIDlet suites through the Suite harness. Each suite runs one Job that exercises a
 * Connector scheme and prints what it sees, while the JUnit side sets up the peer: a loopback
 * socket, TLS servers with generated keys, a FIFO as a serial line, or an HTTP server. Values
 * reach the MIDlet as JAD properties read with getAppProperty. Runtime behaviour such as trust
 * stores, blocked ports and prompt answers is set through suite settings. Each test waits for the
 * job's "done" line and then checks substrings of the output.
 */
package com.galrara.gcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.midp.runtimeV2.Suite;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Test;

/**
 * Connections that MIDlets launched by Main open through Connector, with peers on this machine.
 */
public class ConnectorTest {
    /**
     * A MIDlet that runs one job, prints what it sees, and ends.
     */
    public abstract static class Job extends MIDlet {
        /**
         * Any failure is printed to standard output, where the test can see it, and "done" is
         * printed afterwards either way, so waitFor does not stall on a job that threw.
         */
        protected void startApp() {
            try {
                run();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            System.out.println("done");
            // Ends the MIDlet once its job is over.
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }

        /**
         * Each job subclass supplies its body here; it runs on the thread that calls startApp.
         */
        abstract void run() throws Exception;
    }

    public static class SocketClient extends Job {
        void run() throws Exception {
            // Test-Port comes from the JAD, where the test puts the loopback server's port.
            String url = "socket://localhost:" + getAppProperty("Test-Port");
            SocketConnection c = (SocketConnection) Connector.open(url);
            // KEEPALIVE 1, LINGER 5 and DELAY 0; the test expects the same three values read back.
            c.setSocketOption(SocketConnection.KEEPALIVE, 1);
            c.setSocketOption(SocketConnection.LINGER, 5);
            c.setSocketOption(SocketConnection.DELAY, 0);
            System.out.println("options " + c.getSocketOption(SocketConnection.KEEPALIVE) + " "
                + c.getSocketOption(SocketConnection.LINGER) + " " + c.getSocketOption(SocketConnection.DELAY));
            System.out.println("remote " + c.getAddress() + ":" + c.getPort() + " local "
                + c.getLocalAddress() + ":" + c.getLocalPort());
            DataOutputStream out = c.openDataOutputStream();
            DataInputStream in = c.openDataInputStream();
            out.writeUTF("hello");
            System.out.println("echo " + in.readUTF());
            c.close();
            // A second connection to the same URL, opened after the first is closed; the server
            // sends "late" on it, showing that a fresh connection is made.
            DataInputStream late = Connector.openDataInputStream(url);
            System.out.println("after close " + late.readUTF());
            late.close();
        }
    }

    @Test
    public void socketClientTalksToALocalServer() throws Exception {
        // Port 0 picks a free port, bound to loopback with a backlog of 5.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Records the client's source port as the server sees it, to compare with the MIDlet's
        // getLocalPort.
        final AtomicInteger clientPort = new AtomicInteger();
        Thread peer = new Thread() {
            public void run() {
                try (Socket first = server.accept()) {
                    clientPort.set(first.getPort());
                    DataInputStream in = new DataInputStream(first.getInputStream());
                    new DataOutputStream(first.getOutputStream()).writeUTF(in.readUTF().toUpperCase());
                    try (Socket second = server.accept()) {
                        new DataOutputStream(second.getOutputStream()).writeUTF("late");
                        // Waits until the MIDlet closes its side, so this socket stays open while
                        // "late" is read.
                        second.getInputStream().read();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        // Returns the output gathered up to the job's "done" line.
        String output = suite(SocketClient.class).jad("Test-Port", "" + server.getLocalPort())
            .start(SocketClient.class).waitFor("done");
        server.close();
        assertTrue(output, output.contains("options 1 5 0"));
        // Both ends must agree: the MIDlet's remote port is the server's, and its local port is
        // the one the server saw in accept.
        assertTrue(output, output.contains("remote 127.0.0.1:" + server.getLocalPort() + " local 127.0.0.1:" + clientPort.get()));
        assertTrue(output, output.contains("echo HELLO"));
        assertTrue(output, output.contains("after close late"));
    }

    public static class Server extends Job {
        void run() throws Exception {
            // The port in the URL is used as given: the test found a free one by opening and
            // closing a ServerSocket and expects the same number back.
            ServerSocketConnection fixed = (ServerSocketConnection) Connector.open("socket://:" + getAppProperty("Test-Port"));
            System.out.println("fixed " + fixed.getLocalPort());
            fixed.close();
            ServerSocketConnection server = (ServerSocketConnection) Connector.open("socket://:");
            StreamConnection client = (StreamConnection) Connector.open("socket://localhost:" + server.getLocalPort());
            // The client connected before acceptAndOpen is called, so this accept returns the
            // waiting connection.
            SocketConnection accepted = (SocketConnection) server.acceptAndOpen();
            client.openOutputStream().write(42);
            // An accepted connection shares the server's local port; the test checks that, and
            // that the peer is 127.0.0.1.
            System.out.println("accepted " + accepted.openInputStream().read() + " from " + accepted.getAddress()
                + " on " + (accepted.getLocalPort() == server.getLocalPort()) + " " + server.getLocalAddress());
            final StreamConnectionNotifier waiting = (StreamConnectionNotifier) Connector.open("socket://:");
            new Thread() {
                public void run() {
                    try {
                        // After 300 ms this thread closes the notifier while the main thread is
                        // blocked in acceptAndOpen.
                        Thread.sleep(300);
                        waiting.close();
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }.start();
            try {
                // Closing during the wait makes acceptAndOpen throw InterruptedIOException, which
                // the test expects by name.
                waiting.acceptAndOpen();
            } catch (IOException e) {
                System.out.println("closed while waiting " + e.getClass().getName());
            }
        }
    }

    @Test
    public void serverSocketAcceptsAndOpens() throws Exception {
        // Binding to port 0 and closing again yields a port number that is likely free for the
        // MIDlet to take.
        ServerSocket free = new ServerSocket(0);
        free.close();
        String output = suite(Server.class).jad("Test-Port", "" + free.getLocalPort()).start(Server.class).waitFor("done");
        assertTrue(output, output.contains("fixed " + free.getLocalPort()));
        // (?s) lets .* span lines; the trailing server address is only checked to be digits and
        // dots.
        assertTrue(output, output.matches("(?s).*accepted 42 from 127\\.0\\.0\\.1 on true [0-9.]+\n.*"));
        assertTrue(output, output.contains("closed while waiting java.io.InterruptedIOException"));
    }

    public static class Datagrams extends Job {
        void run() throws Exception {
            UDPDatagramConnection receiver = (UDPDatagramConnection) Connector.open("datagram://:");
            // The sender targets the receiver's system-chosen port.
            UDPDatagramConnection sender = (UDPDatagramConnection) Connector.open("datagram://localhost:" + receiver.getLocalPort());
            // 65535 less the 20-byte IP and 8-byte UDP headers gives 65507; 1500 less the same 28
            // bytes gives the expected nominal 1472.
            System.out.println("lengths " + sender.getMaximumLength() + " " + sender.getNominalLength());
            Datagram out = sender.newDatagram(new byte[16], 16);
            // Sets offset 3 and length 0 over the 16-byte buffer, so writeUTF starts at byte 3;
            // "hi" takes a 2-byte length plus 2 bytes, making the length 4.
            out.setData(out.getData(), 3, 0);
            out.writeUTF("hi");
            sender.send(out);
            // The received length of 4 shows that only the written bytes were sent, not the 3-byte
            // offset or the rest of the buffer.
            Datagram in = receiver.newDatagram(receiver.getNominalLength());
            receiver.receive(in);
            System.out.println("received " + in.readUTF() + " " + in.getLength() + " from " + in.getAddress()
                + " port " + sender.getLocalPort());
            // Replies to the address the datagram came from, which carries the sender's port.
            Datagram reply = receiver.newDatagram(1, in.getAddress());
            reply.writeByte(7);
            receiver.send(reply);
            // A 4-byte buffer is more than enough for the one-byte reply.
            Datagram back = sender.newDatagram(4);
            sender.receive(back);
            System.out.println("reply " + back.getLength() + " " + back.readByte());
        }
    }

    @Test
    public void datagramsGoToAndFromALocalPeer() throws Exception {
        String output = suite(Datagrams.class).start(Datagrams.class).waitFor("done");
        assertTrue(output, output.contains("lengths 65507 1472"));
        // The backreference \1 requires the port in the datagram's source address to equal the
        // sender's getLocalPort.
        assertTrue(output, output.matches("(?s).*received hi 4 from datagram://127\\.0\\.0\\.1:(\\d+) port \\1\n.*"));
        assertTrue(output, output.contains("reply 1 7"));
    }

    public static class Secure extends Job {
        void run() throws Exception {
            SecureConnection c = (SecureConnection) Connector.open("ssl://localhost:" + getAppProperty("Test-Port"));
            SecurityInfo info = c.getSecurityInfo();
            // The subject is printed in the runtime's format, which the test expects as
            // "O=Tests;CN=localhost".
            System.out.println("info " + info.getProtocolName() + " " + info.getProtocolVersion() + " "
                + info.getCipherSuite() + " " + info.getServerCertificate().getSubject());
            c.openOutputStream().write('x');
            System.out.println("read " + (char) c.openInputStream().read());
            c.close();
            try {
                // The second server's certificate is self-signed and absent from the trust store,
                // so the handshake throws CertificateException.
                Connector.open("ssl://localhost:" + getAppProperty("Test-Untrusted"));
            } catch (CertificateException e) {
                System.out.println("untrusted " + e.getReason() + " " + e.getCertificate().getSubject());
            }
        }
    }

    @Test
    public void sslHandshakesWithTrustedServersOnly() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("ssl").toFile();
        // This keystore also serves as the MIDlet's trust store, so only its certificate is
        // trusted.
        File trusted = keyStore(dir, "trusted", "CN=localhost, O=Tests");
        SSLServerSocket good = tlsServer(trusted);
        SSLServerSocket bad = tlsServer(keyStore(dir, "other", "CN=stranger"));
        String output = suite(Secure.class)
            .jad("Test-Port", "" + good.getLocalPort()).jad("Test-Untrusted", "" + bad.getLocalPort())
            .setting("ssl.truststore", trusted.getPath()).setting("ssl.truststore.password", "secret")
            .start(Secure.class).waitFor("done");
        // The regex allows protocol version 3.1 to 3.4 and any cipher suite name.
        assertTrue(output, output.matches("(?s).*info TLS 3\\.[1-4] TLS_\\w+ O=Tests;CN=localhost\n.*"));
        assertTrue(output, output.contains("read x"));
        // UNRECOGNIZED_ISSUER is the reason expected for a certificate whose issuer is outside the
        // trust store.
        assertTrue(output, output.contains("untrusted " + CertificateException.UNRECOGNIZED_ISSUER + " CN=stranger"));
    }

    private static File keyStore(File aDir, String aName, String aSubject) throws Exception {
        File store = new File(aDir, aName + ".p12");
        // Runs the JDK's keytool to create a PKCS12 store holding one RSA key pair with a
        // self-signed certificate valid for 2 days; its output goes to keytool.log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", store.getPath(), "-storepass", "secret", "-storetype", "PKCS12", "-alias", aName,
            "-keyalg", "RSA", "-dname", aSubject, "-validity", "2").redirectErrorStream(true)
            .redirectOutput(new File(aDir, "keytool.log")).start();
        // A nonzero exit from keytool fails the test before the store is used.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    /**
     * A TLS server with the key of aStore that echoes one byte to each client.
     */
    private static SSLServerSocket tlsServer(File aStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(aStore)) {
            keys.load(in, "secret".toCharArray());
        }
        // The key is unlocked with the store's password, which keytool also uses for the key in a
        // PKCS12 store.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the provider's defaults, and the server asks
        // no certificate of the client.
        context.init(factory.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves one client only, since the Secure job connects to each server once.
        new Thread() {
            public void run() {
                try (Socket client = server.accept()) {
                    // Echoes the single byte the job writes.
                    client.getOutputStream().write(client.getInputStream().read());
                } catch (IOException e) {
                    // The client refused the certificate.
                }
            }
        }.start();
        return server;
    }

    public static class Comm extends Job {
        void run() throws Exception {
            CommConnection c = (CommConnection) Connector.open("comm:COM0;baudrate=19200");
            // setBaudRate returns the previous rate, so the line reads "19200 19200 9600".
            System.out.println("rate " + c.getBaudRate() + " " + c.setBaudRate(9600) + " " + c.getBaudRate());
            OutputStream out = c.openOutputStream();
            // Writes into the FIFO that the comm.COM0 setting names, so the same bytes come back
            // on the input side.
            out.write("loop".getBytes());
            DataInputStream in = c.openDataInputStream();
            // The test expects all 4 looped-back bytes to be waiting.
            System.out.println("available " + in.available());
            byte[] line = new byte[4];
            in.readFully(line);
            System.out.println("line " + new String(line));
            c.close();
            out.close();
            in.close();
        }
    }

    @Test
    public void commPortReadsWhatItsLineLoopsBack() throws Exception {
        File line = new File(java.nio.file.Files.createTempDirectory("comm").toFile(), "line");
        // mkfifo makes a named pipe, so what the port writes to the line it reads back; the test
        // needs a system that has mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", line.getPath()).start().waitFor());
        // comm.COM0 maps the port name in the URL to the pipe's path.
        String output = suite(Comm.class)
            .setting("comm.COM0", line.getPath()).start(Comm.class).waitFor("done");
        assertTrue(output, output.contains("rate 19200 19200 9600"));
        assertTrue(output, output.contains("available 4"));
        assertTrue(output, output.contains("line loop"));
    }

    public static class Http extends Job {
        void run() throws Exception {
            // Only the stream is kept, with no Connection object held; reading it must still work,
            // as the test name says.
            DataInputStream in = new DataInputStream(Connector.openInputStream(getAppProperty("Test-URL")));
            System.out.println("http " + in.readUTF());
            in.close();
        }
    }

    @Test
    public void httpStreamOutlivesItsConnection() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", aExchange -> {
            // A length of 0 selects chunked transfer, so the body ends when the exchange closes.
            aExchange.sendResponseHeaders(200, 0);
            // writeUTF matches the job's readUTF framing.
            new DataOutputStream(aExchange.getResponseBody()).writeUTF("page");
            aExchange.close();
        });
        server.start();
        try {
            String output = suite(Http.class).jad("Test-URL", "http://localhost:" + server.getAddress().getPort() + "/")
                .start(Http.class).waitFor("done");
            assertTrue(output, output.contains("http page"));
        } finally {
            // Stops at once, even when the job failed.
            server.stop(0);
        }
    }

    public static class Errors extends Job {
        void run() throws Exception {
            // In order: null, a name with no scheme separator, a scheme starting with a digit, a
            // non-numeric port, an unknown scheme, a tcpobex URL, a closed port, a port the
            // settings block, and a datagram server whose prompt is denied; the test lists the
            // exception expected for each.
            String[] urls = {null, "socket", "1socket://localhost:1", "socket://localhost:port", "nosuch://localhost:1",
                "tcpobex://localhost:650", "socket://localhost:" + getAppProperty("Test-Closed"),
                "socket://localhost:" + getAppProperty("Test-Blocked"), "datagram://:"};
            for (int i = 0; i < urls.length; i++) {
                try {
                    Connector.open(urls[i]);
                    System.out.println(urls[i] + " opened");
                } catch (Exception e) {
                    System.out.println(urls[i] + " " + e.getClass().getName());
                }
            }
            try {
                // 4 is neither READ, WRITE nor READ_WRITE.
                Connector.open("socket://:", 4);
            } catch (IllegalArgumentException e) {
                System.out.println("mode 4 refused");
            }
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("socket://:");
            notifier.close();
            try {
                // Closed before any wait, so acceptAndOpen fails with IOException, where a close
                // during a wait gave InterruptedIOException.
                notifier.acceptAndOpen();
            } catch (IOException e) {
                System.out.println("closed " + e.getClass().getName());
            }
        }
    }

    @Test
    public void badAndRefusedConnectionsFail() throws Exception {
        // Binding and then closing leaves a port with no listener, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The next port up is listed under blocked.socket, so opening it fails with
        // SecurityException instead of a network error, and the datagram receiver prompt is
        // answered denied.
        String output = suite(Errors.class)
            .jad("Test-Closed", "" + closed.getLocalPort()).jad("Test-Blocked", "" + (closed.getLocalPort() + 1))
            .setting("blocked.socket", "" + (closed.getLocalPort() + 1))
            .setting("prompt.javax.microedition.io.Connector.datagramreceiver", "denied")
            .start(Errors.class).waitFor("done");
        String[] expected = {"null java.lang.IllegalArgumentException", "socket java.lang.IllegalArgumentException",
            "1socket://localhost:1 java.lang.IllegalArgumentException",
            "socket://localhost:port java.lang.IllegalArgumentException",
            "nosuch://localhost:1 javax.microedition.io.ConnectionNotFoundException",
            "tcpobex://localhost:650 javax.microedition.io.ConnectionNotFoundException",
            "socket://localhost:" + closed.getLocalPort() + " java.io.IOException",
            "socket://localhost:" + (closed.getLocalPort() + 1) + " java.lang.SecurityException",
            "datagram://: java.lang.SecurityException", "mode 4 refused", "closed java.io.IOException"};
        for (String line : expected) {
            // Each expected line includes its newline, so it cannot match inside a longer line.
            assertTrue(output, output.contains(line + "\n"));
        }
    }

    private static Suite suite(Class<? extends Job> aJob) throws IOException {
        // Each suite is named after its job and also holds the Job base class, which the MIDlet
        // needs in order to load.
        return new Suite(aJob.getSimpleName()).midlet(aJob).classes(Job.class);
    }
}
