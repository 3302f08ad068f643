/*
 * Parses and validates a URI string once, in the constructor, splitting it into scheme,
 * scheme-specific part, authority pieces, path, query and fragment, and keeps the raw text for
 * toString. parse cuts off the fragment first, then the scheme. It then stops for an opaque URI,
 * or goes on to the query and the path, with or without an authority. Character checks go through
 * ensureChar, and any failure reaches the caller as an IllegalArgumentException. Host and port are
 * checked only in strict mode. The decoded path and scheme-specific part are cached in fields.
 */
package com.galrara.j2me.net;

/**
  URI resource identifier. Supports absolute hierarchical and opaque, and relative URIs.
  */
public final class URI {
    // URI
    private String iURI;
    private boolean iAbsolute;
    private String iScheme;
    /**
     * Everything after the first ':' once the fragment is cut off; null for relative URIs.
     */
    private String iRawSchemeSpecificPart;
    /**
     * Decoded copy of the raw scheme-specific part, filled on the first getSchemeSpecificPart
     * call.
     */
    private String iSchemeSpecificPart;
    // URL (absolute hierarchical URI)
    private String iRawUserInfo;
    private String iHost;
    private String iRawPort;
    private String iRawPath;
    private String iPath;
    private String iRawQuery;
    private String iRawFragment;
    // URL extension for schemes supporting only generic: URI [String; lower]
    private final String HTTP = "http";
    private final String FTP = "ftp";
    private final String NEWS = "news";
    private final String MAILTO = "mailto";
    private final String TELNET = "telnet";
    private final String GOPHER = "gopher";

    /**
     * Throws for null or empty input; the raw string is stored only after parse succeeds.
     */
    public URI(String aURIString) {
        if (aURIString == null || aURIString.length() == 0)
            throw new IllegalArgumentException(aURIString);
        String loStr = aURIString.toLowerCase();
        if (loStr.startsWith(HTTP) || loStr.startsWith(FTP) || loStr.startsWith(NEWS) || loStr.startsWith(MAILTO)
                || loStr.startsWith(TELNET) || loStr.startsWith(GOPHER)) {
            parse(aURIString, true);
        } else {
            parse(aURIString, false);
        }
        iURI = aURIString;
    }

    /**
     * Lets the caller choose strictness; strict mode adds the host, port and opaque-part checks.
     */
    public URI(String aURIString, boolean aStrict) {
        if (aURIString == null || aURIString.length() == 0)
            throw new IllegalArgumentException(aURIString);

        parse(aURIString, aStrict);
        iURI = aURIString;
    }

    public String getScheme() {
        return iScheme;
    }

    /**
     * Returns null for a relative URI, as no scheme-specific part is stored for it.
     */
    public String getSchemeSpecificPart() {
        if (iSchemeSpecificPart == null && iRawSchemeSpecificPart != null)
            iSchemeSpecificPart = expand(iRawSchemeSpecificPart);
        return iSchemeSpecificPart;
    }

    public String getHost() {
        return iHost;
    }

    public String getRawPort() {
        return iRawPort;
    }

    /**
     * Decoded lazily and cached; parse decodes absolute paths at once.
     */
    public String getPath() {
        if (iRawPath == null)
            return null;
        if (iPath == null)
            iPath = expand(iRawPath);
        return iPath;
    }

    public String toString() {
        return iURI;
    }

    private void parse(String aURIString, boolean aStrict) {
        String rest = aURIString;

        // The last '#' splits off the fragment, so any earlier '#' stays in the remaining text and
        // is checked with it.
        int index = rest.lastIndexOf('#');
        if (index != -1) {
            iRawFragment = rest.substring(index + 1);
            // An empty remainder, as in "#x", throws.
            rest = ensureRest(rest, 0, index);
            ensureStarUric(iRawFragment);
        }

        // The first ':' ends the scheme wherever it appears, so the text before it must pass the
        // scheme check.
        index = rest.indexOf(':');
        if (index != -1) {
            iScheme = rest.substring(0, index);
            // Nothing after the colon, as in "http:", throws.
            rest = ensureRest(rest, index + 1);
            ensureScheme(iScheme, 0, index);
            iRawSchemeSpecificPart = rest;
            iAbsolute = true;
        }

        // An absolute URI whose rest does not start with '/' is opaque, as in "mailto:a@b". Only
        // the scheme and the scheme-specific part are set, and that part is checked only when
        // strict.
        if (iAbsolute && (rest.charAt(0) != '/')) {
            if (aStrict)
                ensureStarUric(iRawSchemeSpecificPart);
            return;
        }

        // The first '?' starts the query, so a later '?' stays inside the query.
        index = rest.indexOf('?');
        if (index != -1) {
            iRawQuery = rest.substring(index + 1);
            rest = ensureRest(rest, 0, index);
            ensureStarUric(iRawQuery);
        }

        // No leading '/' means a relative path. Its first segment must be non-empty, and the text
        // from the first '/' on must be a valid absolute path. The raw path is stored undecoded,
        // and getPath decodes it later.
        if (charAt(rest, rest.length(), 0) != '/') {
            iRawPath = rest;
            index = rest.indexOf('/');
            if (index == -1) {
                ensureRelSegment(rest, 0, rest.length());
            } else {
                ensureRelSegment(rest, 0, index);
                ensureAbsPath(rest, index);
            }
        } else if (rest.length() > 1 && rest.charAt(1) == '/') {
            rest = rest.substring(2);
            String authority = rest;
            index = rest.indexOf('/');
            if (index != -1) {
                authority = rest.substring(0, index);
                rest = rest.substring(index);
            } else {
                // With no '/' after the authority there is no path, so the raw path stays null.
                rest = null;
            }
            String hostport = authority;
            index = authority.indexOf('@');
            if (index != -1) {
                iRawUserInfo = authority.substring(0, index);
                hostport = authority.substring(index + 1);
            }
            // Parameters after ';' are only validated; no field keeps them.
            index = hostport.indexOf(';');
            if (index != -1) {
                String params = hostport.substring(index);
                ensureParams(params, 0);
                hostport = hostport.substring(0, index);
            }
            index = hostport.indexOf(':');
            if (index != -1) {
                iHost = hostport.substring(0, index);
                iRawPort = hostport.substring(index + 1);
            } else {
                iHost = hostport;
            }
            // The user info is never checked. An empty host or a missing port passes, because both
            // checks return on length zero.
            if (aStrict) {
                ensureHost(iHost);
                ensurePort(iRawPort);
            }
            if (rest != null) {
                ensureAbsPath(rest, 0);
                iRawPath = rest;
                iPath = expand(rest);
            }
        } else {
            // A single leading '/', as in "/a/b" or "file:/a", is an absolute path without an
            // authority.
            ensureAbsPath(rest, 0);
            iRawPath = rest;
            iPath = expand(rest);
        }
    }

    /**
     * The first character must be a letter. It is read through charAt, so an empty scheme such as
     * ":x" throws. The remaining characters are tested against the two masks.
     */
    private static void ensureScheme(String aString, int aIndex, int aEnd) {
        ensureAlpha(charAt(aString, aEnd, aIndex++));
        while (aIndex < aEnd)
            ensureChar(aString.charAt(aIndex++), 288063250384289792L, 576460743847706622L);
    }

    /**
     * Accepts an empty host. It first tries the dotted four-number form. Failing that, it checks
     * for a hostname whose labels each start alphanumeric and whose last label starts with a
     * letter. The name must not end in '-' or have a '-' right before a '.'.
     */
    private static void ensureHost(String aHost) {
        int length = aHost != null ? aHost.length() : 0;
        if (length == 0)
            return;

        boolean canBeIPv4address = true;
        int dotNumberInFourLabels = 0;
        int actualNumberInTheLabel = 0;
        int numberDigitsInTheLabel = 0;
        // The loop stops as soon as the dotted-number form is ruled out.
        for (int i = 0; i < length && canBeIPv4address; i++) {
            char c = aHost.charAt(i);
            if (c == '.') {
                dotNumberInFourLabels++;
                // Checked at each dot for the label before it: at most three dots so far, a value
                // below 256 and at least one digit.
                canBeIPv4address &= dotNumberInFourLabels < 4 && actualNumberInTheLabel < 256 && numberDigitsInTheLabel > 0;
                actualNumberInTheLabel = 0;
                numberDigitsInTheLabel = 0;
            } else {
                canBeIPv4address &= c >= '0' && c <= '9';
                actualNumberInTheLabel = actualNumberInTheLabel * 10 + c - '0';
                numberDigitsInTheLabel++;
            }
            // check for the last label
            if (i + 1 == length) {
                canBeIPv4address &= dotNumberInFourLabels == 3 && (c >= '0' && c <= '9') && actualNumberInTheLabel < 256;
            }
        }
        if (canBeIPv4address)
            return;

        boolean firstLetter = true;
        boolean canBeTopLabel = false;
        for (int i = 0; i < length; i++) {
            char c = aHost.charAt(i);
            boolean alpha = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            boolean number = c >= '0' && c <= '9';
            boolean alphaNum = alpha || number;
            boolean dot = c == '.';
            boolean dash = c == '-';
            if (!(alphaNum || dot || dash))
                parseError();
            if (firstLetter) {
                // canBeTopLabel records whether the current label began with a letter; only its
                // value for the last label matters.
                canBeTopLabel = alpha;
                if (!alphaNum)
                    parseError();
            }
            if (i + 1 == length) {
                if (dash || !canBeTopLabel)
                    parseError();
            }
            // This cannot read past the end, because a dash in the last position already threw
            // above.
            if (dash && aHost.charAt(i + 1) == '.')
                parseError();
            // A dot makes the next character the start of a new label, so "a..b" fails: its second
            // '.' is not alphanumeric.
            firstLetter = dot;
        }
    }

    /**
     * Digits only, with a value of at most 0xFFFF (65535), checked after each digit. "65536" fails
     * on its last digit, as 6553 * 10 + 6 = 65536. A null or empty port passes.
     */
    private static void ensurePort(String aRawPort) {
        int length = aRawPort != null ? aRawPort.length() : 0;
        int numberValue = 0;
        for (int i = 0; i < length; i++) {
            if (aRawPort.charAt(i) < '0' || aRawPort.charAt(i) > '9')
                parseError();
            numberValue = numberValue * 10 + aRawPort.charAt(i) - '0';
            if (numberValue > 0xFFFF)
                parseError();
        }
    }

    /**
     * Checks one non-empty relative segment from aIndex up to aEnd. Each '%' must be followed by
     * two hex digits inside that range.
     */
    private void ensureRelSegment(String aString, int aIndex, int aEnd) {
        if (aIndex >= aEnd)
            parseError();
        while (aIndex < aEnd) {
            char c = aString.charAt(aIndex++);
            if (c == '%') {
                ensureHex(charAt(aString, aEnd, aIndex++));
                ensureHex(charAt(aString, aEnd, aIndex++));
            } else {
                ensureChar(c, 3170393202611978240L, 5188146764422578175L);
            }
        }
    }

    /**
     * Requires '/' at aIndex, then walks the segments. State 0 is inside a segment, where ';'
     * switches to state 1 for the parameter part. In state 1, only '/' returns to state 0. Empty
     * segments, as in "//", are accepted.
     */
    private static void ensureAbsPath(String aString, int aIndex) {
        int length = aString.length();
        int state = 0;
        if (aString.charAt(aIndex) != '/')
            parseError();
        for (int i = aIndex + 1; i < length; i++) {
            char c = aString.charAt(i);
            switch (state) {
            case 0:
                if (c == '/')
                    break;
                if (c == ';') {
                    state = 1;
                    break;
                }
                // ensurePchar returns the index after the character or escape; the loop's i++
                // steps onto it.
                i = ensurePchar(aString, i, length) - 1;
                break;

            case 1:
                if (c == '/') {
                    state = 0;
                    break;
                }
                i = ensurePchar(aString, i, length) - 1;
                break;
            }
        }
    }

    /**
     * aString must start with ';'. After that, any run of ';' separators and path characters is
     * accepted, including ";;".
     */
    private static void ensureParams(String aString, int aIndex) {
        int length = aString.length();
        if (charAt(aString, length, aIndex) != ';')
            parseError();
        aIndex++;
        while (aIndex < length) {
            char c = charAt(aString, length, aIndex);
            if (c == ';')
                aIndex++;
            else
                aIndex = ensurePchar(aString, aIndex, length);
        }
    }

    /**
     * Consumes one path character or a three-character '%' escape and returns the index after it.
     * aEnd bounds the escape, so a trailing "%4" throws.
     */
    private static int ensurePchar(String aString, int aIndex, int aEnd) {
        char c = charAt(aString, aEnd, aIndex++);
        if (c == '%') {
            ensureHex(charAt(aString, aEnd, aIndex++));
            ensureHex(charAt(aString, aEnd, aIndex++));
        } else {
            ensureChar(c, 2882162826460266496L, 5188146764422578175L);
        }
        return aIndex;
    }

    /**
     * Validates a whole fragment, query or opaque part; an empty string passes.
     */
    private static void ensureStarUric(String aString) {
        int length = aString.length();
        for (int i = 0; i < length; i++) {
            char c = aString.charAt(i);
            if (c == '%') {
                ensureHex(charAt(aString, length, ++i));
                ensureHex(charAt(aString, length, ++i));
            } else {
                ensureChar(c, -5764607720602730496L, 5188146764422578175L);
            }
        }
    }

    /**
     * The low mask is zero, so every code below 64 is rejected and only the high mask decides.
     */
    private static void ensureAlpha(int aChar) {
        ensureChar(aChar, 0L, 576460743847706622L);
    }

    private static void ensureHex(int aChar) {
        ensureChar(aChar, 287948901175001088L, 541165879422L);
    }

    /**
     * Codes below 64 test bit aChar of aLoMask, and the rest test bit aChar - 64 of aHiMask. A
     * clear bit rejects the character.
     */
    private static void ensureChar(int aChar, long aLoMask, long aHiMask) {
        if ((aChar < 64 ? aLoMask & (1L << aChar) : aHiMask & (1L << (aChar - 64))) == 0)
            throw new IllegalArgumentException();
    }

    /**
     * Both overloads cut out a substring and throw when it is empty, so each split in parse leaves
     * a non-empty remainder.
     */
    private static String ensureRest(String aRest, int aStart) {
        String rest = aRest.substring(aStart);
        if (rest.length() == 0)
            throw new IllegalArgumentException();
        return rest;
    }

    private static String ensureRest(String aRest, int aStart, int aEnd) {
        String rest = aRest.substring(aStart, aEnd);
        if (rest.length() == 0)
            throw new IllegalArgumentException();
        return rest;
    }

    /**
     * Decodes "%xx" escapes into single chars, as in "a%20b" to "a b"; a '%' without two hex
     * digits, which lenient parsing lets through, is kept as written. It returns the same string
     * when nothing was decoded.
     */
    private static String expand(String aRawString) {
        // Null and empty input are returned as they are.
        int length = aRawString != null ? aRawString.length() : 0;
        if (length == 0)
            return aRawString;
        StringBuffer buffer = new StringBuffer();
        boolean expanded = false;
        for (int i = 0; i < length; i++) {
            char c = aRawString.charAt(i);
            // Character.digit with radix 16 accepts both upper- and lower-case hex digits.
            if (c == '%' && i + 2 < length && Character.digit(aRawString.charAt(i + 1), 16) >= 0
                    && Character.digit(aRawString.charAt(i + 2), 16) >= 0) {
                i++;
                // The two digits combine high, then low, as in "%41" giving 4 * 16 + 1 = 65.
                c = (char) (Character.digit(aRawString.charAt(i), 16) * 16 
                                + Character.digit(aRawString.charAt(++i), 16));
                expanded = true;
            }
            buffer.append(c);
        }
        return expanded ? buffer.toString() : aRawString;
    }

    /**
     * Bounds the index against aLength, which may be the end of a sub-range rather than the string
     * length, and reports an overrun as a parse error.
     */
    private static char charAt(String aString, int aLength, int aIndex) {
        if (aIndex >= aLength)
            parseError();
        return aString.charAt(aIndex);
    }

    /**
     * Validation failures end here or in ensureChar as an IllegalArgumentException without a
     * message.
     */
    private static void parseError() {
        throw new IllegalArgumentException();
    }
}
