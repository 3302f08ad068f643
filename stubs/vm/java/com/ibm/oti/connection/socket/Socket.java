/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.connection.socket;

/**
 * The VM's own socket table; this VM opens no sockets of its own, so there is none to close.
 */
public final class Socket {
    private Socket() {
    }

    public static void closeOpenSockets() {
    }
}
