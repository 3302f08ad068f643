/*
 * Platform runtime services reached through Profile.getRuntime: byte and char array conversion in
 * a named charset, encoding-aware readers and writers, system output and properties, and a hook
 * for a thread's uncaught exception.
 */
package com.galrara.j2me;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;

public interface Runtime {
    char[] byteToCharArray(byte[] aBuffer, int aOffset, int aLength, String aCharset);
    
    byte[] charToByteArray(char[] aBuffer, int aOffset, int aLength, String aCharset);
    
    OutputStream getSystemOutput();

    String getSystemProperty(String aName);
    Hashtable getSystemPropertiesTable();

    Reader getReader(String aEncoding, InputStream aInput);

    Writer getWriter(String aEncoding, OutputStream aOutput);

    void uncaughtException(Thread aThread, Throwable aThrowable);
}
