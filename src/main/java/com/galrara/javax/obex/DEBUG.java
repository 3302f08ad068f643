/*
 * Debug logging hooks; both print methods discard their argument.
 */
package com.galrara.javax.obex;

public class DEBUG {

    public static final void println(String s) {
    }

    public static final void printlnVerbose(final String aString) {
    }
}
