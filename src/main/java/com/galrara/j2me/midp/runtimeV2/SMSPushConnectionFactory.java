package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * Connection Factory for SMS type Push connections.
 *
 */
final class SMSPushConnectionFactory extends PushConnectionFactory {

    /**
     * Constructor.
     */
    SMSPushConnectionFactory() {
    }
    
    // Docs in the superclass 
    protected String getPermission(String aURI, String aResource) {
        // There is no MIDP DD permission for SMS.
        return null;
    }
    
    // Docs in superclass
    protected String ensureFilter(String aFilter) throws IOException {

        // The filter must not be empty
        if (aFilter.length() == 0) {
            // An empty filter is rejected explicitly because the character loop below would
            // otherwise accept it.
            throw new IllegalArgumentException();
        }
        
        final int length = aFilter.length();
        
        // A filter may only consist of digits and the wildchars '*', '+' and '?'
        for (int index = 0; index < length; index++) {
            char c = aFilter.charAt(index);
            switch (c) {
            case '*':
            case '+':
            case '?':
                break;
            default:
                // Only ASCII digits 0 to 9 are accepted, so Unicode digits from other scripts fail
                // the check.
                if (c >= '0' && c <= '9') {
                    break;
                }
                throw new IllegalArgumentException();
            }
        }
        // A valid filter is returned unchanged; this method only checks it and does not normalise
        // it.
        return aFilter;
    }
    
    // Docs in the superclass
    protected String ensureURI(String aURI) throws IOException {
        // No switching according to scheme in this protocol family 
        // so the URI is returned as is
        return aURI;
    }

}
