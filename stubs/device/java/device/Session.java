/*
 * Stand-in phone: the native side of a GCF connection session (com.galrara.gcf.ConnectionSessionBase).
 * Each kind of session makes the peers of its schemes; see Peer for the convention.
 */
package device;

public abstract class Session {
    private static final Handles<Session> sSessions = new Handles<Session>();

    private EventServer iServer;

    public static Session get(int aHandle) {
        return sSessions.get(aHandle);
    }

    public static void dispose(int aHandle) {
        sSessions.remove(aHandle);
    }

    /**
     * Registers the session, whose callbacks run on the event server aServer.
     *
     * @return the session's handle
     */
    public final int register(int aServer) {
        iServer = EventServer.get(aServer);
        return sSessions.put(this);
    }

    /**
     * @return the handle of the URI's peer, bound to aEndPoint, or an error code
     */
    public final int createConnection(Object aEndPoint, String aUri) {
        try {
            return createPeer(aUri).bind(aEndPoint, iServer);
        } catch (Exception e) {
            return Peer.error(e);
        }
    }

    /**
     * @return a new peer for the URI
     */
    protected abstract Peer createPeer(String aUri) throws Exception;
}
