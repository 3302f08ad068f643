/*
 * Collects characters in an array that grows on demand; reset() reuses the array, and
 * toCharArray() copies out what was appended.
 */
package com.galrara.midp.io;

/**
 * A growable run of characters.
 */
public final class CharBuffer {
    private char[] iChars;
    private int iLength;

    public CharBuffer(int aCapacity) {
        iChars = new char[aCapacity];
    }

    public void reset() {
        iLength = 0;
    }

    public void append(char aChar) {
        if (iLength == iChars.length) {
            // A capacity c grows to 2c+1, so even a zero capacity grows: 0 becomes 1, and 4
            // becomes 9.
            char[] larger = new char[iChars.length * 2 + 1];
            System.arraycopy(iChars, 0, larger, 0, iLength);
            iChars = larger;
        }
        iChars[iLength++] = aChar;
    }

    public char[] toCharArray() {
        char[] chars = new char[iLength];
        System.arraycopy(iChars, 0, chars, 0, iLength);
        return chars;
    }
}
