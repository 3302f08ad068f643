package com.galrara.epoc.events;

/**
 * A thread which receives midp2 system events in the EPOC environment
 */
final class MIDEventHandler extends Thread {
    private final int iServer;

    MIDEventHandler(int aServer) {
        iServer = aServer;
        // As a daemon thread, this handler does not keep the VM alive on its own.
        com.galrara.lcdjava.lang.ThreadExtensions.setDaemon(this, true);
    }

    public void run() {
        // The native loop blocks for the life of the thread, dispatching events for the server
        // handle.
        _run(iServer);
    }

    private native void _run(int aServer);

}
