package com.galrara.midp.io;

/**
 * The names of character encodings.
 */
public final class CharacterSet {
    // Other names of an encoding, with its canonical name.
    private static final String[][] ALIASES = {
        {"ISO8859-1", "ISO-8859-1"}, {"8859-1", "ISO-8859-1"}, {"LATIN1", "ISO-8859-1"},
        {"ASCII", "US-ASCII"}, {"UTF8", "UTF-8"}};

    private CharacterSet() {
    }

    /**
     * @return the canonical name of an encoding, such as ISO-8859-1 for ISO8859_1
     */
    public static String getCanonicalName(String aName) {
        // "iso8859_1" becomes "ISO8859-1", which the aliases map to "ISO-8859-1".
        String name = aName.toUpperCase().replace('_', '-');
        for (int i = 0; i < ALIASES.length; i++) {
            if (ALIASES[i][0].equals(name)) {
                return ALIASES[i][1];
            }
        }
        // Names without an alias come back normalised, so "utf_16" becomes "UTF-16".
        return name;
    }
}
