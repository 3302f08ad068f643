/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.vm;

import java.io.InputStream;

/**
 * A J9 executable image in native memory. This VM loads none, so it holds no resources.
 */
public final class Jxe {
    private final long iPointer;

    public Jxe(long aPointer) {
        iPointer = aPointer;
    }

    public InputStream getResourceAsStream(String aName) {
        return null;
    }
}
