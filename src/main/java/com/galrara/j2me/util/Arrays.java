/*
 * Holds one shared zero-length byte array; the class cannot be instantiated.
 */
package com.galrara.j2me.util;

public final class Arrays {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Arrays() {
    }
}
