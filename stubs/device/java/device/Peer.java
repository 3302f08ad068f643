/*
 * Stand-in phone: the native peer of a GCF connection end point (com.galrara.gcf.ConnectionEndPoint
 * and its subclasses), and the convention that the peers of every protocol keep:
 * - A session's _createPeer native registers a Session (one subclass per kind of connection:
 *   internet, comm, and so on) with the event server whose handle the session got.
 *   ConnectionSessionBase._createConnection asks that Session for the Peer of the URI
 *   (Session.createPeer, by scheme), binds it to the end point and returns its handle.
 * - The natives of ConnectionEndPoint, StreamConnectionEndPoint, ServerConnectionEndPoint and
 *   DatagramConnectionEndPoint call the Peer method of the same name without the '_'. An
 *   operation that a kind of peer does not have answers -5 (not supported).
 * - Work that may block runs on a worker thread (pending): the native returns
 *   Integer.MAX_VALUE, and the result goes to the end point's callback (actionCompleteCallback,
 *   readCompleteCallback, writeCompleteCallback, datagramReceivedCallback, ...), called by
 *   reflection on the session's event server (post).
 * - close() releases the peer's resources; work still pending then completes with -3.
 */
package device;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class Peer {
    public static final int PENDING = Integer.MAX_VALUE;
    public static final int KErrGeneral = -2;
    public static final int KErrCancel = -3;
    public static final int KErrNotSupported = -5;
    public static final int KErrArgument = -6;
    public static final int KErrInUse = -14;
    public static final int KErrNotReady = -18;
    public static final int KErrTimedOut = -33;
    public static final int KErrCouldNotConnect = -34;

    private static final Handles<Peer> sPeers = new Handles<Peer>();
    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable aWork) {
            Thread worker = new Thread(aWork, "device worker");
            worker.setDaemon(true);
            return worker;
        }
    });

    /**
     * Work that a peer does for a native; it returns the native's result.
     */
    protected interface Work {
        int run() throws Exception;
    }

    protected Object iEndPoint;
    protected EventServer iServer;
    protected volatile boolean iClosed;

    public static Peer get(int aHandle) {
        return sPeers.get(aHandle);
    }

    public static void dispose(int aHandle) {
        Peer peer = sPeers.remove(aHandle);
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * Binds the peer to its end point, whose callbacks run on aServer.
     *
     * @return the peer's handle
     */
    public final int bind(Object aEndPoint, EventServer aServer) {
        iEndPoint = aEndPoint;
        iServer = aServer;
        return sPeers.put(this);
    }

    /**
     * @return 1 once open, or PENDING and then actionCompleteCallback(0 or an error)
     */
    public int open() {
        return 1;
    }

    public final int close() {
        iClosed = true;
        try {
            release();
        } catch (IOException e) {
            // Closed all the same.
        }
        return 0;
    }

    /**
     * Releases the peer's resources.
     */
    protected void release() throws IOException {
    }

    public int getIntValue(int aId) {
        return KErrNotSupported;
    }

    public int setValue(int aId, int aValue) {
        return KErrNotSupported;
    }

    /**
     * @param aKind 0 remote, 1 local
     * @return the numeric address, "" when there is none
     */
    public String getAddress(int aKind) {
        return "";
    }

    public int read(byte[] aBytes, int aOffset, int aLength) {
        return KErrNotSupported;
    }

    public int write(byte[] aBytes, int aOffset, int aLength) {
        return KErrNotSupported;
    }

    public int available() {
        return KErrNotSupported;
    }

    /**
     * Waits for a client whose peer is bound to aEndPoint.
     */
    public int accept(Object aEndPoint) {
        return KErrNotSupported;
    }

    public int send(byte[] aBytes, int aOffset, int aLength, String aDestination) {
        return KErrNotSupported;
    }

    public int receive(byte[] aBytes, int aOffset, int aLength) {
        return KErrNotSupported;
    }

    public int getReceivedData(byte[] aBytes, int aOffset, int aLength) {
        return KErrNotSupported;
    }

    /**
     * Does aWork on a worker thread and hands its result to the end point's aCallback.
     *
     * @return PENDING
     */
    protected final int pending(final String aCallback, final Work aWork) {
        execute(new Runnable() {
            public void run() {
                post(aCallback, result(aWork));
            }
        });
        return PENDING;
    }

    protected static void execute(Runnable aWork) {
        sWorkers.execute(aWork);
    }

    /**
     * @return the result of aWork, or the error code of what it threw
     */
    protected final int result(Work aWork) {
        try {
            return aWork.run();
        } catch (Exception e) {
            return iClosed ? KErrCancel : error(e);
        }
    }

    public static int error(Exception aError) {
        if (aError instanceof UnknownHostException || aError instanceof NoSuchFileException) {
            return KErrNotSupported;
        }
        if (aError instanceof IllegalArgumentException) {
            return KErrArgument;
        }
        if (aError instanceof BindException) {
            return KErrInUse;
        }
        if (aError instanceof ConnectException) {
            return KErrCouldNotConnect;
        }
        return aError instanceof SocketTimeoutException ? KErrTimedOut : KErrGeneral;
    }

    /**
     * Calls the end point's aCallback with aArgs on the event server.
     */
    protected final void post(final String aCallback, final Object... aArgs) {
        iServer.post(new Runnable() {
            public void run() {
                call(iEndPoint, aCallback, aArgs);
            }
        });
    }

    /**
     * Calls the most derived method aName of aTarget that takes aArgs.
     */
    static void call(Object aTarget, String aName, Object[] aArgs) {
        for (Class<?> c = aTarget.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(aName) && method.getParameterTypes().length == aArgs.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(aTarget, aArgs);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        throw new NoSuchMethodError(aName);
    }
}
