/*
 * Fills the XML parser's attribute store directly, as a parser would, and checks its lookups by
 * index, by qualified name and by namespace with local name. It also checks its duplicate check
 * and what it returns for indexes beyond the set length.
 */
package com.sun.ukit.jaxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttrsTest {
    private static void set(Attrs aAttrs, int aIndex, String aUri, String aQName, String aLocal,
            String aValue, String aType) {
        String[] item = { aUri, aQName, aLocal, aValue, aType };
        // Each attribute owns eight slots of mItems starting at aIndex << 3, and the five strings
        // fill the first five in the order URI, qualified name, local name, value, type; index 1,
        // for example, writes slots 8 to 12.
        System.arraycopy(item, 0, aAttrs.mItems, aIndex << 3, item.length);
    }

    @Test
    public void holdsWhatAParserFills() {
        Attrs attrs = new Attrs();
        attrs.setLength((char) 2);
        set(attrs, 0, "urn:a", "a:id", "id", "7", "ID");
        set(attrs, 1, "", "name", "name", "x", "CDATA");
        assertEquals(2, attrs.getLength());
        assertEquals("a:id", attrs.getQName(0));
        assertEquals("id", attrs.getLocalName(0));
        assertEquals("urn:a", attrs.getURI(0));
        assertEquals("x", attrs.getValue(1));
        assertEquals("CDATA", attrs.getType(1));
        assertEquals(1, attrs.getIndex("name"));
        assertEquals(0, attrs.getIndex("urn:a", "id"));
        assertEquals(-1, attrs.getIndex("urn:b", "id"));
        assertEquals("7", attrs.getValue("urn:a", "id"));
        assertEquals("ID", attrs.getType("a:id"));
        assertNull(attrs.getValue("missing"));
        assertFalse(attrs.checkDuplicates());

        set(attrs, 1, "", "a:id", "id", "8", "CDATA");
        assertTrue(attrs.checkDuplicates());
    }

    @Test
    public void indexesPastTheLengthHaveNothing() {
        Attrs attrs = new Attrs();
        attrs.setLength((char) 2);
        set(attrs, 0, "", "a", "a", "1", "CDATA");
        set(attrs, 1, "", "b", "b", "2", "CDATA");
        attrs.setLength((char) 1);
        assertNull(attrs.getQName(1));
        assertNull(attrs.getValue(1));
        assertNull(attrs.getType(1));
        assertNull(attrs.getType(-1));
        assertEquals(-1, attrs.getIndex("b"));
        assertEquals("", attrs.toString(1));
        // Growing the length to 9 is expected to leave even index 0 empty, so items must be
        // written after the length is set, not before.
        attrs.setLength((char) 9);
        assertNull(attrs.getQName(0));
    }
}
