/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.connection.file;

import java.io.IOException;

/**
 * A file stream opened by a path in the platform's bytes.
 */
public class FileInputStream extends java.io.FileInputStream {
    public FileInputStream(byte[] aPath) throws IOException {
        super(new String(aPath, "UTF-8"));
    }
}
