/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.vm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a member of a JAR on the class path.
 */
public final class ZipStream {
    private ZipStream() {
    }

    /**
     * @return the member of class path entry aIndex, null if it has none of that name
     */
    public static InputStream fromClassPath(int aIndex, String aName) throws IOException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        ZipFile zip = new ZipFile(entries[aIndex]);
        ZipEntry entry = zip.getEntry(aName);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
