/*
 * Stand-in phone: the natives of com.galrara.javax.bluetooth.BluetoothConnectionSession, and the
 * Bluetooth peers of btspp and btgoep (RFCOMM) and btl2cap (L2CAP): a loopback on this machine,
 * on which every Bluetooth address is this phone. A notifier ("scheme://localhost:<uuid>") takes
 * the lowest free RFCOMM channel (1 to 30) or L2CAP PSM (0x1001 and up, odd), listens on a TCP
 * port of the loopback address and writes the port in the file "bluetooth/rfcomm-<channel>" or
 * "bluetooth/l2cap-<psm in hex>" of device.root; a client ("scheme://<address>:<channel>", or
 * ":<psm in hex>") connects to that port. RFCOMM carries the stream as it is. L2CAP carries whole
 * packets, each a two byte length and its bytes; the two ends first tell each other their
 * ReceiveMTU (default 672), and a packet is cut to the smaller of it and the sender's TransmitMTU.
 */
package device.com.galrara.javax.bluetooth;

import device.Peer;
import device.Session;
import device.Settings;
import device.StreamPeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class BluetoothConnectionSession extends Session {
    // Value ids of the Bluetooth end points
    private static final int RECEIVE_MTU = 0;
    private static final int TRANSMIT_MTU = 1;
    private static final int UID = 2;

    private static final int DEFAULT_MTU = 672;
    private static final int CHANNELS = 30;
    private static final int FIRST_PSM = 0x1001;
    private static final int LAST_PSM = 0xffff;

    private static final int KErrAlreadyExists = -11;
    private static final int KErrCommsLineFail = -29;

    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return new BluetoothConnectionSession().register(aServer);
    }

    /**
     * @param aUri "scheme://address:channel" or "scheme://localhost:uuid", parameters after ';'
     */
    protected Peer createPeer(String aUri) throws Exception {
        int start = aUri.indexOf("://");
        String[] parts = aUri.substring(start + 3).split(";");
        int colon = parts[0].lastIndexOf(':');
        if (start < 0 || colon < 0) {
            throw new IllegalArgumentException(aUri);
        }
        String host = parts[0].substring(0, colon);
        String port = parts[0].substring(colon + 1);
        boolean l2cap = aUri.substring(0, start).equalsIgnoreCase("btl2cap");
        int receiveMTU = DEFAULT_MTU;
        int transmitMTU = DEFAULT_MTU;
        for (int i = 1; i < parts.length; i++) {
            String[] parameter = parts[i].split("=", 2);
            if (parameter[0].equalsIgnoreCase("ReceiveMTU")) {
                receiveMTU = Integer.parseInt(parameter[1]);
            } else if (parameter[0].equalsIgnoreCase("TransmitMTU")) {
                transmitMTU = Integer.parseInt(parameter[1]);
            }
        }
        if (host.length() == 0 || host.equals("localhost")) {
            return new NotifierPeer(l2cap, receiveMTU, transmitMTU);
        }
        if (l2cap) {
            return new L2CAPPeer(service(true, Integer.parseInt(port, 16)), receiveMTU, transmitMTU);
        }
        return new RFCOMMPeer(service(false, Integer.parseInt(port)));
    }

    /**
     * @return the file of an RFCOMM channel or an L2CAP PSM, which holds the port of its notifier
     */
    private static File service(boolean aL2CAP, int aNumber) {
        File dir = new File(Settings.root(), "bluetooth");
        dir.mkdirs();
        return new File(dir, aL2CAP ? "l2cap-" + Integer.toHexString(aNumber) : "rfcomm-" + aNumber);
    }

    /**
     * A service of this phone that a notifier offers.
     */
    static final class NotifierPeer extends Peer {
        private final boolean iL2CAP;
        private final int iReceiveMTU;
        private final int iTransmitMTU;
        private ServerSocket iServerSocket;
        private File iService;

        NotifierPeer(boolean aL2CAP, int aReceiveMTU, int aTransmitMTU) {
            iL2CAP = aL2CAP;
            iReceiveMTU = aReceiveMTU;
            iTransmitMTU = aTransmitMTU;
        }

        /**
         * Takes the first free channel or PSM.
         */
        public int open() {
            return result(new Work() {
                public int run() throws Exception {
                    iServerSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                    int last = iL2CAP ? LAST_PSM : CHANNELS;
                    for (int n = iL2CAP ? FIRST_PSM : 1; n <= last; n += iL2CAP ? 2 : 1) {
                        File service = service(iL2CAP, n);
                        if (service.createNewFile()) {
                            iService = service;
                            Files.write(service.toPath(), Integer.toString(iServerSocket.getLocalPort()).getBytes("US-ASCII"));
                            return 1;
                        }
                    }
                    return KErrAlreadyExists;
                }
            });
        }

        public int accept(final Object aEndPoint) {
            return pending("readCompleteCallback", new Work() {
                public int run() throws Exception {
                    Socket socket = iServerSocket.accept();
                    RFCOMMPeer peer = iL2CAP ? new L2CAPPeer(null, iReceiveMTU, iTransmitMTU) : new RFCOMMPeer(null);
                    peer.connected(socket);
                    return peer.bind(aEndPoint, iServer);
                }
            });
        }

        public int getIntValue(int aId) {
            return aId == UID ? 0 : KErrArgument;
        }

        protected void release() throws IOException {
            if (iService != null) {
                iService.delete();
            }
            if (iServerSocket != null) {
                iServerSocket.close();
            }
        }
    }

    /**
     * An RFCOMM link: a client of a service, or a connection that a notifier accepted.
     */
    static class RFCOMMPeer extends StreamPeer {
        private final File iService;
        private Socket iSocket;

        RFCOMMPeer(File aService) {
            iService = aService;
        }

        /**
         * Connects to the notifier of the service; none listening is a failed link.
         */
        public int open() {
            return pending("actionCompleteCallback", new Work() {
                public int run() throws Exception {
                    Socket socket;
                    try {
                        int port = Integer.parseInt(new String(Files.readAllBytes(iService.toPath()), "US-ASCII"));
                        socket = new Socket(InetAddress.getLoopbackAddress(), port);
                    } catch (IOException | NumberFormatException e) {
                        return KErrCommsLineFail;
                    }
                    connected(socket);
                    return 0;
                }
            });
        }

        protected void connected(Socket aSocket) throws IOException {
            iSocket = aSocket;
            iIn = aSocket.getInputStream();
            iOut = aSocket.getOutputStream();
        }

        protected void release() throws IOException {
            if (iSocket != null) {
                iSocket.close();
            }
        }
    }

    /**
     * An L2CAP link, which sends and receives whole packets.
     */
    public static final class L2CAPPeer extends RFCOMMPeer {
        private final int iReceiveMTU;
        private int iTransmitMTU;
        private DataInputStream iPackets;
        private DataOutputStream iPacketsOut;
        private byte[] iReceived;

        L2CAPPeer(File aService, int aReceiveMTU, int aTransmitMTU) {
            super(aService);
            iReceiveMTU = aReceiveMTU;
            iTransmitMTU = aTransmitMTU;
        }

        protected void connected(Socket aSocket) throws IOException {
            super.connected(aSocket);
            iPackets = new DataInputStream(iIn);
            iPacketsOut = new DataOutputStream(iOut);
            iPacketsOut.writeShort(iReceiveMTU);
            iPacketsOut.flush();
            iTransmitMTU = Math.min(iTransmitMTU, iPackets.readUnsignedShort());
        }

        public int getIntValue(int aId) {
            return aId == RECEIVE_MTU ? iReceiveMTU : aId == TRANSMIT_MTU ? iTransmitMTU : KErrArgument;
        }

        /**
         * Sends the first TransmitMTU bytes.
         */
        public int send(final byte[] aBytes, final int aOffset, final int aLength, String aDestination) {
            return result(new Work() {
                public int run() throws Exception {
                    int length = Math.min(aLength, iTransmitMTU);
                    iPacketsOut.writeShort(length);
                    iPacketsOut.write(aBytes, aOffset, length);
                    iPacketsOut.flush();
                    return length;
                }
            });
        }

        public int receive(byte[] aBytes, int aOffset, int aLength) {
            execute(new Runnable() {
                public void run() {
                    int result = result(new Work() {
                        public int run() throws Exception {
                            byte[] packet = new byte[iPackets.readUnsignedShort()];
                            iPackets.readFully(packet);
                            iReceived = packet;
                            return packet.length;
                        }
                    });
                    post("datagramReceivedCallback", result, null);
                }
            });
            return PENDING;
        }

        /**
         * Copies what the buffer holds of the packet; the rest is lost.
         */
        public int getReceivedData(byte[] aBytes, int aOffset, int aLength) {
            int length = Math.min(iReceived.length, aLength);
            System.arraycopy(iReceived, 0, aBytes, aOffset, length);
            return length;
        }

        public boolean ready() {
            try {
                return iIn.available() > 0;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
