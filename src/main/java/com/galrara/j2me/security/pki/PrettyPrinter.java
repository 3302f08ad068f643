/*
 * Turns a subject name into MIDP's text form, mapping each attribute OID to its short label and
 * joining the pairs with ';'.
 */
package com.galrara.j2me.security.pki;

import java.util.Vector;

/**
 * Prints distinguished names as MIDP does: "CN=Name;O=Organisation".
 */
public final class PrettyPrinter {
    /**
     * Pairs of OID and label, searched in order; an OID not listed is printed in dotted form as it
     * stands.
     */
    private static final String[][] LABELS = {
        {"2.5.4.3", "CN"}, {"2.5.4.4", "SN"}, {"2.5.4.6", "C"}, {"2.5.4.7", "L"},
        {"2.5.4.8", "ST"}, {"2.5.4.10", "O"}, {"2.5.4.11", "OU"},
        {"1.2.840.113549.1.9.1", "EmailAddress"}};

    private PrettyPrinter() {
    }

    /**
     * @param aName a name as X509Certificate.getSubject gives it
     */
    public static String format(Object aName) {
        Vector name = (Vector) aName;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < name.size(); i++) {
            String[] attribute = (String[]) name.elementAt(i);
            if (i > 0) {
                buffer.append(';');
            }
            buffer.append(label(attribute[0])).append('=').append(attribute[1]);
        }
        return buffer.toString();
    }

    private static String label(String aOID) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i][0].equals(aOID)) {
                return LABELS[i][1];
            }
        }
        return aOID;
    }
}
