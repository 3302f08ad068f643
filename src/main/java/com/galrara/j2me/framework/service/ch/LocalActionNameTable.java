/*
 * Ordered table that pairs each locale string with an array of localized action names. The pairs
 * are kept in two parallel Vectors that addLocalNames always grows together, so index i in one
 * matches index i in the other.
 */
package com.galrara.j2me.framework.service.ch;

import java.util.Vector;

public final class LocalActionNameTable {
    private Vector iLocales = new Vector();
    private Vector iLocalNames = new Vector();
    
    public void addLocalNames(String aLocale, String[] aLocalNames) {
        iLocales.addElement(aLocale);
        iLocalNames.addElement(aLocalNames);
    }
    
    /**
     * Returns the live Vector, not a copy, so adding to it directly would break the pairing with
     * the names.
     */
    public Vector getLocales() {
        return iLocales;
    }
    
    public String getLocale(int aIndex) {
        return (String)iLocales.elementAt(aIndex);
    }
    
    public String[] getLocalNames(int aIndex) {
        return (String[])iLocalNames.elementAt(aIndex);
    }

    public String[] getLocalNames(String aLocale) {
        int size = iLocales.size();
        // The linear search returns the first match, so a duplicate locale added later is never
        // found, and aLocale must be non-null because equals is called on it.
        for (int i=0; i<size; ++i)
            if (aLocale.equals(iLocales.elementAt(i)))
                return getLocalNames(i);
        
        return null;
    }
    
    public int getSize() {
        return iLocales.size();
    }
}
