/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.util;

/**
 * The message catalogue: a key stands for its own text.
 */
public final class Msg {
    private Msg() {
    }

    public static String getString(String aKey) {
        return aKey;
    }

    public static String getString(String aKey, Object aArg1, Object aArg2) {
        return aKey + ": " + aArg1 + ", " + aArg2;
    }
}
