/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.vm;

import java.io.InputStream;

/**
 * A stream over native memory that the VM mapped. This VM maps none, so it has no bytes.
 */
public class MemInputStream extends InputStream {
    private final long iPointer;
    private final int iSize;

    public MemInputStream(long aPointer, int aSize) {
        iPointer = aPointer;
        iSize = aSize;
    }

    public int read() {
        return -1;
    }
}
