/*
 * Checks URI parsing: splitting into scheme, host, port, path and scheme-specific part with
 * percent-decoding; strict checks for http and file but loose ones for other schemes unless
 * strictness is asked for; checks on every character of path, query and fragment; and refusal of
 * malformed input. Each case passes either by its expected value or by an
 * IllegalArgumentException.
 */
package com.galrara.j2me.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class URITest {
    @Test
    public void parsesTheParts() {
        URI uri = new URI("http://user@www.example.com:8080/a%20b/c?x=1#top");
        assertEquals("http", uri.getScheme());
        assertEquals("www.example.com", uri.getHost());
        // The port comes back as a string, which lets the lenient case below keep 70000.
        assertEquals("8080", uri.getRawPort());
        assertEquals("/a b/c", uri.getPath());
        // A relative reference with no scheme still has its path decoded.
        assertEquals("a b/c", new URI("a%20b/c").getPath());
        // The scheme-specific part is decoded and stops before the fragment.
        assertEquals("//user@www.example.com:8080/a b/c?x=1", uri.getSchemeSpecificPart());

        URI opaque = new URI("mailto:someone@example.com");
        assertEquals("mailto", opaque.getScheme());
        // An opaque URI such as mailto has neither host nor path.
        assertNull(opaque.getHost());
        assertNull(opaque.getPath());
    }

    @Test
    public void strictForTheGenericSchemesLenientForOthers() {
        rejects("http://bad_host/");
        // For http, an underscore in the host and a port above 65535 are both refused.
        rejects("http://host:70000/");
        URI lenient = new URI("socket://bad_host:70000/");
        assertEquals("bad_host", lenient.getHost());
        assertEquals("70000", lenient.getRawPort());
        // Passing false keeps an unknown scheme lenient, so the underscore host is accepted.
        assertEquals("bad_host", new URI("x://bad_host/", false).getHost());
        // A stray "%" and an invalid escape pass untouched in an opaque, lenient URI.
        assertEquals("50%", new URI("x:50%").getSchemeSpecificPart());
        assertEquals("%zz", new URI("x:%zz").getSchemeSpecificPart());
        // Passing true makes even an unknown scheme strict.
        rejects("x://bad_host/", true);
    }

    @Test
    public void checksEveryCharacterOfPathQueryAndFragment() {
        new URI("file:///My%20Documents;v=1/a;b");
        rejects("file:///My Documents");
        // The space sits at a different offset in each pair of cases, so a check of only the first
        // character would not reject them all.
        rejects("file:///MyX Documents");
        rejects("http://host/path?a b");
        rejects("http://host/path?ab c");
        rejects("http://host/path#a b");
        rejects("mailto:a b");
        rejects("http://host/%zz");
    }

    @Test
    public void rejectsBadInput() {
        rejects(null);
        rejects("");
        rejects("http:");
        rejects("1http://host/");
        rejects("#fragment");
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a URI that parses makes
     * the test fail with that URI as the message.
     */
    private static void rejects(String aURI) {
        try {
            new URI(aURI);
            fail(aURI);
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void rejects(String aURI, boolean aStrict) {
        try {
            new URI(aURI, aStrict);
            fail(aURI);
        } catch (IllegalArgumentException expected) {
        }
    }
}
