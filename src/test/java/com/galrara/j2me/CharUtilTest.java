/*
 * Checks that the shared CharUtil instance classifies lower case, upper case and digits, including
 * the Latin-1 umlaut pair, maps case both ways, and gives -1 from digit for a character outside
 * the radix.
 */
package com.galrara.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharUtilTest {
    @Test
    public void classifiesAndMapsThroughTheDevice() {
        CharUtil chars = CharUtil.INSTANCE;
        assertTrue(chars.isLowerCase('\u00e4'));
        assertFalse(chars.isLowerCase('A'));
        assertTrue(chars.isUpperCase('\u00c4'));
        assertTrue(chars.isDigit('7'));
        assertFalse(chars.isDigit('x'));
        assertEquals('\u00c4', chars.toUpperCase('\u00e4'));
        assertEquals('q', chars.toLowerCase('Q'));
        assertEquals(15, chars.digit('f', 16));
        assertEquals(-1, chars.digit('f', 10));
    }
}
