/*
 * Stand-in phone: the native peer of a stream end point (com.galrara.gcf.StreamConnectionEndPoint)
 * over a pair of java.io streams. A read waits on a worker thread and puts the bytes straight
 * into the end point's array before readCompleteCallback; a write is done at once.
 */
package device;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPeer extends Peer {
    protected InputStream iIn;
    protected OutputStream iOut;

    public int read(final byte[] aBytes, final int aOffset, final int aLength) {
        return pending("readCompleteCallback", new Work() {
            public int run() throws Exception {
                return iIn.read(aBytes, aOffset, aLength);
            }
        });
    }

    public int write(final byte[] aBytes, final int aOffset, final int aLength) {
        return result(new Work() {
            public int run() throws Exception {
                iOut.write(aBytes, aOffset, aLength);
                iOut.flush();
                return aLength;
            }
        });
    }

    public int available() {
        return result(new Work() {
            public int run() throws Exception {
                return iIn.available();
            }
        });
    }
}
