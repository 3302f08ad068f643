/*
 * Stand-in phone: the natives of com.galrara.gcf.net.InternetConnectionSession, and the peers
 * of its schemes on this machine's java.net and javax.net.ssl: socket (client and server),
 * datagram and ssl. An ssl peer trusts the certificates of the trust store that the setting
 * "ssl.truststore" names (password "ssl.truststore.password"), else the JDK's own. A server
 * socket or datagram end point on a port of a push connection takes the socket that the phone's
 * push registry listened on, and first gets the connection or datagram that the phone took.
 */
package device.com.galrara.gcf.net;

import device.Peer;
import device.PushRegistry;
import device.Session;
import device.Settings;
import device.StreamPeer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public final class InternetConnectionSession extends Session {
    // Value ids of ConnectionEndPoint and its subclasses
    private static final int DELAY = 0;
    private static final int LINGER = 1;
    private static final int KEEPALIVE = 2;
    private static final int RCVBUF = 3;
    private static final int SNDBUF = 4;
    private static final int REMOTE_PORT = 100;
    private static final int LOCAL_PORT = 101;
    private static final int MAX_LENGTH = 200;
    private static final int NOMINAL_LENGTH = 201;

    private static final int MAX_DATAGRAM = 65507;
    // An Ethernet frame less the IP and UDP headers
    private static final int NOMINAL_DATAGRAM = 1472;

    // Certificate errors: the SSL error base less the TLS alert
    private static final int KErrSSLAlertBadCertificate = -7542;
    private static final int KErrSSLAlertCertificateExpired = -7545;
    private static final int KErrSSLAlertUnknownCA = -7548;

    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return new InternetConnectionSession().register(aServer);
    }

    /**
     * @param aUri "scheme://host:port" with parameters after ';'; an empty host is the server
     *        form, whose port may be empty
     */
    protected Peer createPeer(String aUri) throws Exception {
        int start = aUri.indexOf("://");
        if (start < 0) {
            throw new IllegalArgumentException(aUri);
        }
        String scheme = aUri.substring(0, start).toLowerCase();
        String authority = aUri.substring(start + 3).split("[;/]", -1)[0];
        int colon = authority.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException(aUri);
        }
        String host = authority.substring(0, colon);
        String port = authority.substring(colon + 1);
        int number = host.length() == 0 && port.length() == 0 ? 0 : Integer.parseInt(port);
        if (number < 0 || number > 0xffff) {
            throw new IllegalArgumentException(aUri);
        }
        if (scheme.equals("datagram")) {
            return new DatagramPeer(host, number);
        }
        if (host.length() == 0) {
            if (!scheme.equals("socket")) {
                throw new IllegalArgumentException(aUri);
            }
            return new ServerSocketPeer(number);
        }
        return scheme.equals("ssl") ? new SecurePeer(host, number) : new SocketPeer(host, number);
    }

    /**
     * @return the address to give for a local address; a wildcard gives this machine's
     */
    private static String localAddress(InetAddress aAddress) throws UnknownHostException {
        return (aAddress.isAnyLocalAddress() ? InetAddress.getLocalHost() : aAddress).getHostAddress();
    }

    /**
     * A TCP client, or a connection that a server accepted.
     */
    public static class SocketPeer extends StreamPeer {
        protected final Socket iSocket;
        protected final String iHost;
        protected final int iPort;

        SocketPeer(String aHost, int aPort) {
            this(new Socket(), aHost, aPort);
        }

        private SocketPeer(Socket aSocket, String aHost, int aPort) {
            iSocket = aSocket;
            iHost = aHost;
            iPort = aPort;
        }

        /**
         * @return the peer of a connection that a server accepted
         */
        static SocketPeer accepted(Socket aSocket) throws IOException {
            SocketPeer peer = new SocketPeer(aSocket, null, 0);
            peer.connected(aSocket);
            return peer;
        }

        public int open() {
            return pending("actionCompleteCallback", new Work() {
                public int run() throws Exception {
                    iSocket.connect(new InetSocketAddress(iHost, iPort));
                    return handshake();
                }
            });
        }

        /**
         * Sets up the streams of the connected socket.
         *
         * @return 0, or an error code
         */
        protected int handshake() throws Exception {
            connected(iSocket);
            return 0;
        }

        protected final void connected(Socket aSocket) throws IOException {
            iIn = aSocket.getInputStream();
            iOut = aSocket.getOutputStream();
        }

        public int getIntValue(final int aId) {
            return result(new Work() {
                public int run() throws Exception {
                    switch (aId) {
                    case DELAY:
                        return iSocket.getTcpNoDelay() ? 0 : 1;
                    case LINGER:
                        return Math.max(iSocket.getSoLinger(), 0);
                    case KEEPALIVE:
                        return iSocket.getKeepAlive() ? 1 : 0;
                    case RCVBUF:
                        return iSocket.getReceiveBufferSize();
                    case SNDBUF:
                        return iSocket.getSendBufferSize();
                    case REMOTE_PORT:
                        return iSocket.getPort();
                    case LOCAL_PORT:
                        return iSocket.getLocalPort();
                    default:
                        return KErrArgument;
                    }
                }
            });
        }

        public int setValue(final int aId, final int aValue) {
            return result(new Work() {
                public int run() throws Exception {
                    switch (aId) {
                    case DELAY:
                        iSocket.setTcpNoDelay(aValue == 0);
                        break;
                    case LINGER:
                        iSocket.setSoLinger(aValue != 0, aValue);
                        break;
                    case KEEPALIVE:
                        iSocket.setKeepAlive(aValue != 0);
                        break;
                    case RCVBUF:
                        iSocket.setReceiveBufferSize(aValue);
                        break;
                    case SNDBUF:
                        iSocket.setSendBufferSize(aValue);
                        break;
                    default:
                        return KErrArgument;
                    }
                    return 0;
                }
            });
        }

        public String getAddress(int aKind) {
            InetAddress address = aKind == 0 ? iSocket.getInetAddress() : iSocket.getLocalAddress();
            return address != null ? address.getHostAddress() : "";
        }

        protected void release() throws IOException {
            iSocket.close();
        }
    }

    /**
     * A TCP server.
     */
    static final class ServerSocketPeer extends Peer {
        private final int iPort;
        private ServerSocket iServerSocket;

        ServerSocketPeer(int aPort) {
            iPort = aPort;
        }

        public int open() {
            return result(new Work() {
                public int run() throws Exception {
                    ServerSocket pushed = PushRegistry.serverSocket(iPort);
                    iServerSocket = pushed != null ? pushed : new ServerSocket(iPort);
                    return 1;
                }
            });
        }

        public int accept(final Object aEndPoint) {
            return pending("readCompleteCallback", new Work() {
                public int run() throws Exception {
                    // First the connection that the phone's push registry took for the MIDlet.
                    Socket pushed = (Socket) PushRegistry.pending(iServerSocket);
                    return SocketPeer.accepted(pushed != null ? pushed : iServerSocket.accept()).bind(aEndPoint, iServer);
                }
            });
        }

        public int getIntValue(int aId) {
            return aId == LOCAL_PORT ? iServerSocket.getLocalPort() : KErrArgument;
        }

        public String getAddress(int aKind) {
            try {
                return aKind == 1 ? localAddress(iServerSocket.getInetAddress()) : "";
            } catch (UnknownHostException e) {
                return "";
            }
        }

        protected void release() throws IOException {
            if (iServerSocket != null) {
                iServerSocket.close();
            }
        }
    }

    /**
     * A UDP end point: "datagram://:port" receives on the port, "datagram://host:port" sends
     * to host:port unless a datagram names another address.
     */
    static final class DatagramPeer extends Peer {
        private static final String DATAGRAM = "datagram://";

        private final DatagramSocket iSocket;
        private final InetSocketAddress iDestination;
        private DatagramPacket iReceived;

        DatagramPeer(String aHost, int aPort) throws IOException {
            iDestination = aHost.length() == 0 ? null : address(aHost, aPort);
            DatagramSocket pushed = iDestination == null ? PushRegistry.datagramSocket(aPort) : null;
            iSocket = pushed != null ? pushed : new DatagramSocket(iDestination == null ? aPort : 0);
        }

        private static InetSocketAddress address(String aHost, int aPort) throws UnknownHostException {
            InetSocketAddress address = new InetSocketAddress(aHost, aPort);
            if (address.isUnresolved()) {
                throw new UnknownHostException(aHost);
            }
            return address;
        }

        public int send(final byte[] aBytes, final int aOffset, final int aLength,
                final String aDestination) {
            return result(new Work() {
                public int run() throws Exception {
                    InetSocketAddress to = iDestination;
                    // "datagram://host:port"; an empty host is the default destination
                    int colon = aDestination != null ? aDestination.lastIndexOf(':') : -1;
                    if (colon > DATAGRAM.length()) {
                        to = address(aDestination.substring(DATAGRAM.length(), colon),
                            Integer.parseInt(aDestination.substring(colon + 1)));
                    }
                    if (to == null) {
                        throw new IllegalArgumentException("No address");
                    }
                    iSocket.send(new DatagramPacket(aBytes, aOffset, aLength, to));
                    return aLength;
                }
            });
        }

        public int receive(byte[] aBytes, int aOffset, final int aLength) {
            execute(new Runnable() {
                public void run() {
                    final DatagramPacket packet = new DatagramPacket(new byte[aLength], aLength);
                    int result = result(new Work() {
                        public int run() throws Exception {
                            // First the datagram that the phone's push registry took for the MIDlet.
                            DatagramPacket pushed = (DatagramPacket) PushRegistry.pending(iSocket);
                            if (pushed != null) {
                                packet.setData(pushed.getData(), 0, Math.min(pushed.getLength(), aLength));
                                packet.setSocketAddress(pushed.getSocketAddress());
                            } else {
                                iSocket.receive(packet);
                            }
                            iReceived = packet;
                            return packet.getLength();
                        }
                    });
                    post("datagramReceivedCallback", result, result < 0 ? null
                        : DATAGRAM + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                }
            });
            return PENDING;
        }

        public int getReceivedData(byte[] aBytes, int aOffset, int aLength) {
            int length = Math.min(iReceived.getLength(), aLength);
            System.arraycopy(iReceived.getData(), 0, aBytes, aOffset, length);
            return length;
        }

        public int getIntValue(int aId) {
            switch (aId) {
            case MAX_LENGTH:
                return MAX_DATAGRAM;
            case NOMINAL_LENGTH:
                return NOMINAL_DATAGRAM;
            case REMOTE_PORT:
                return iDestination != null ? iDestination.getPort() : 0;
            case LOCAL_PORT:
                return iSocket.getLocalPort();
            default:
                return KErrArgument;
            }
        }

        public String getAddress(int aKind) {
            try {
                if (aKind == 1) {
                    return localAddress(iSocket.getLocalAddress());
                }
                return iDestination != null ? iDestination.getAddress().getHostAddress() : "";
            } catch (UnknownHostException e) {
                return "";
            }
        }

        protected void release() {
            iSocket.close();
        }
    }

    /**
     * A TLS client. It keeps the certificate that the server presented, trusted or not, and
     * the session of a handshake that ended.
     */
    public static final class SecurePeer extends SocketPeer {
        private X509Certificate iCertificate;
        private SSLSession iSession;

        SecurePeer(String aHost, int aPort) {
            super(aHost, aPort);
        }

        protected int handshake() throws Exception {
            SSLSocket socket = (SSLSocket) context().getSocketFactory()
                .createSocket(iSocket, iHost, iPort, true);
            try {
                socket.startHandshake();
            } catch (SSLHandshakeException e) {
                socket.close();
                return certificateError(e);
            }
            iSession = socket.getSession();
            connected(socket);
            return 0;
        }

        private SSLContext context() throws Exception {
            KeyStore trusted = null;
            String store = Settings.get("ssl.truststore", null);
            if (store != null) {
                trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(store)) {
                    trusted.load(in, Settings.get("ssl.truststore.password", "").toCharArray());
                }
            }
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            final X509TrustManager trust = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] aChain, String aType)
                        throws CertificateException {
                    trust.checkClientTrusted(aChain, aType);
                }

                public void checkServerTrusted(X509Certificate[] aChain, String aType)
                        throws CertificateException {
                    iCertificate = aChain[0];
                    trust.checkServerTrusted(aChain, aType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return trust.getAcceptedIssuers();
                }
            }}, null);
            return context;
        }

        private static int certificateError(SSLHandshakeException aError) {
            int error = KErrGeneral;
            for (Throwable cause = aError; cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateExpiredException) {
                    return KErrSSLAlertCertificateExpired;
                }
                if (cause instanceof CertPathBuilderException) {
                    return KErrSSLAlertUnknownCA;
                }
                if (cause instanceof CertificateException) {
                    error = KErrSSLAlertBadCertificate;
                }
            }
            return error;
        }

        /**
         * @return true while the peer has security information to give
         */
        public boolean hasInfo() {
            return iCertificate != null || iSession != null;
        }

        public void cleanup() {
            iCertificate = null;
            iSession = null;
        }

        /**
         * @return the protocol name, version and cipher suite, as MIDP names them
         */
        public String[] session() {
            if (iSession == null) {
                return new String[3];
            }
            // "TLSv1.2" is version 3.3; SSL 3.0 is 3.0
            String protocol = iSession.getProtocol();
            int dot = protocol.indexOf('.');
            String version = !protocol.startsWith("TLS") ? "3.0"
                : "3." + (dot < 0 ? 1 : Integer.parseInt(protocol.substring(dot + 1)) + 1);
            return new String[] {protocol.startsWith("TLS") ? "TLS" : "SSL", version,
                iSession.getCipherSuite()};
        }

        /**
         * @return the fields of the server certificate, as SecurityInfoImpl reads them
         */
        public String[] certificate() throws Exception {
            X509Certificate c = iCertificate;
            if (c == null) {
                return null;
            }
            StringBuffer serial = new StringBuffer();
            byte[] bytes = c.getSerialNumber().toByteArray();
            for (int i = bytes.length > 1 && bytes[0] == 0 ? 1 : 0; i < bytes.length; i++) {
                serial.append(serial.length() > 0 ? ":" : "").append(String.format("%02X", bytes[i]));
            }
            return new String[] {name(c.getSubjectX500Principal()), name(c.getIssuerX500Principal()),
                "X.509", Integer.toString(c.getVersion()), c.getSigAlgName(), serial.toString(),
                Long.toString(c.getNotBefore().getTime()), Long.toString(c.getNotAfter().getTime())};
        }

        /**
         * @return the name's attributes in their order in the certificate: "C=FI;O=Org;CN=name"
         */
        private static String name(X500Principal aName) throws Exception {
            StringBuffer name = new StringBuffer();
            for (Rdn rdn : new LdapName(aName.getName()).getRdns()) {
                name.append(name.length() > 0 ? ";" : "").append(rdn);
            }
            return name.toString();
        }
    }
}
