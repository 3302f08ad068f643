/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.io;

/**
 * The window of a char array that a native converter fills.
 */
public final class CharBuffer {
    final char[] iChars;
    int iPos;
    final int iEnd;

    public CharBuffer(char[] aChars, int aOffset, int aLength) {
        iChars = aChars;
        iPos = aOffset;
        iEnd = aOffset + aLength;
    }

    public int getPos() {
        return iPos;
    }
}
