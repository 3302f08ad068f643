package com.galrara.j2me.midp.runtimeV2;

/**
 * An input stream over a single member of a Jar archive that exposes its
 * native handle.
 */
public interface JarMemberInputStream
{
    /**
     * Returns the native handle of this stream.
     * @return The native handle.
     */
    public int handle();
}
