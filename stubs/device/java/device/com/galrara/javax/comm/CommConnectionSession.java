/*
 * Stand-in phone: the natives of com.galrara.javax.comm.CommConnectionSession, and the peer of
 * a serial port: the device file that the setting "comm.<port>" names (a tty, or a FIFO that
 * loops the line back), read and written through one channel; what waits to be read is asked of
 * the device file itself, which a FIFO or a tty answers without seeking. A port serves one
 * connection at a time; its line speed is kept by the peer.
 */
package device.com.galrara.javax.comm;

import device.Peer;
import device.Session;
import device.Settings;
import device.StreamPeer;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public final class CommConnectionSession extends Session {
    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final String BAUD_RATE = "baudrate=";

    private static final Set<String> sOpenPorts = new HashSet<String>();

    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return new CommConnectionSession().register(aServer);
    }

    /**
     * @param aUri "comm:port" and parameters after ';'
     */
    protected Peer createPeer(String aUri) throws Exception {
        String[] parts = aUri.substring(aUri.indexOf(':') + 1).split(";");
        String file = Settings.get("comm." + parts[0], null);
        if (file == null) {
            throw new NoSuchFileException(parts[0]);
        }
        CommPeer peer = new CommPeer(parts[0], file);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith(BAUD_RATE)) {
                peer.iBaudRate = Integer.parseInt(parts[i].substring(BAUD_RATE.length()));
            }
        }
        return peer;
    }

    public static final class CommPeer extends StreamPeer {
        public int iBaudRate = DEFAULT_BAUD_RATE;
        private final String iPort;
        private final String iFile;
        private FileChannel iChannel;

        CommPeer(String aPort, String aFile) {
            iPort = aPort;
            iFile = aFile;
        }

        public int open() {
            return result(new Work() {
                public int run() throws Exception {
                    synchronized (sOpenPorts) {
                        if (sOpenPorts.contains(iPort)) {
                            return KErrInUse;
                        }
                        // toRealPath fails on a missing device file, which "rw" would make
                        RandomAccessFile file = new RandomAccessFile(Paths.get(iFile).toRealPath().toFile(), "rw");
                        iChannel = file.getChannel();
                        sOpenPorts.add(iPort);
                        final InputStream device = new FileInputStream(file.getFD());
                        iIn = new FilterInputStream(Channels.newInputStream(iChannel)) {
                            public int available() throws IOException {
                                return device.available();
                            }
                        };
                    }
                    iOut = Channels.newOutputStream(iChannel);
                    return 1;
                }
            });
        }

        protected void release() throws IOException {
            if (iChannel != null) {
                iChannel.close();
                iChannel = null;
                synchronized (sOpenPorts) {
                    sOpenPorts.remove(iPort);
                }
            }
        }
    }
}
