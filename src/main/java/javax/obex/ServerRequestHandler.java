package javax.obex;

import com.galrara.javax.obex.ResponseHeaders;

/**
 * JSR-82 OBEX server request handler: the application overrides the requests it serves. Its
 * header sets are the runtime's own, which the OBEX server reads and writes.
 */
public abstract class ServerRequestHandler {

    /**
     * -1 means no connection ID.
     */
    private long iConnectionID = -1;

    protected ServerRequestHandler() {
    }

    public final HeaderSet createHeaderSet() {
        // A new header set on each call.
        return new ResponseHeaders(0);
    }

    /**
     * @param aID the connection ID to send in replies, from -1 (none) to 2^32 - 1
     */
    public void setConnectionID(final long aID) {
        // 0xFFFFFFFFL is 4294967295, the largest unsigned 32-bit value. -2 or 4294967296 throws.
        if (aID < -1 || aID > 0xFFFFFFFFL) {
            throw new IllegalArgumentException();
        }
        iConnectionID = aID;
    }

    public long getConnectionID() {
        return iConnectionID;
    }

    public int onConnect(final HeaderSet aRequest, final HeaderSet aReply) {
        // By default a connect is accepted and every other request is answered as not implemented,
        // until the application overrides it.
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public void onDisconnect(final HeaderSet aRequest, final HeaderSet aReply) {
    }

    public int onSetPath(final HeaderSet aRequest, final HeaderSet aReply,
            final boolean aBackup, final boolean aCreate) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onDelete(final HeaderSet aRequest, final HeaderSet aReply) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onPut(final Operation aOperation) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onGet(final Operation aOperation) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public void onAuthenticationFailure(final byte[] aUserName) {
    }
}
