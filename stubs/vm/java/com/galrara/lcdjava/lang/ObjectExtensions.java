/*
 * Stand-in VM: the VM's finalization extension. The JDK finalizes every object whose class
 * has a finalizer, so there is nothing to register.
 */
package com.galrara.lcdjava.lang;

public final class ObjectExtensions {
    private ObjectExtensions() {
    }

    public static void registerForFinalization(Object aObject) {
    }
}
