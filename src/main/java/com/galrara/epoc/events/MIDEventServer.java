package com.galrara.epoc.events;

/**
 * A named native event server. Its events are dispatched by a MIDEventHandler thread, started
 * with the server.
 */
public final class MIDEventServer {
    private final int iHandle;

    public MIDEventServer(String aName) {
        // A zero handle is kept as it is, so getHandle reports the failure to callers.
        iHandle = _createServer(aName);
        // A zero handle means the server could not be created; there is nothing to dispatch.
        if (iHandle != 0) {
            // Each created server gets its own dispatching thread.
            new MIDEventHandler(iHandle).start();
        }
    }

    /**
     * @return the handle of the server, 0 if it could not be created
     */
    public int getHandle() {
        return iHandle;
    }

    private static native int _createServer(String aName);
}
