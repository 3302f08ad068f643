package com.galrara.j2me.midp.runtimeV2;

import java.util.Hashtable;

/**
 * This class queries the system Registry for the attribute 
 * key-value pairs for a given midlet suite.
 */
public class RegistryAttributes {
    
    /**
     * Constructor.
     */
    public RegistryAttributes() {
    }
    
    /**
     * Retrieves attributes from the system registry for the
     * given id. The caller is responsible for the correctness
     * of the id.
     * 
     * @param aMidletSuiteId the id of the suite
     * @return a table of key value pairs for each 
     *          attribute. Both keys and values are String objects.
     */
    public Hashtable getAttributes(int aMidletSuiteId) {
        // The native call yields a flat array of alternating keys and values, or null when the
        // registry lookup fails.
        String[] attrArray = _getAttributes(aMidletSuiteId);
        
        if (attrArray == null) {
            // A failed lookup is raised as an error rather than returned as an empty table, so
            // callers never see a partial result.
            throw new RuntimeException(
                    "RegistryAttributes: Retrieving attributes from JavaRegistry failed!");
        }
        
        // The capacity is one slot per pair; for example, a six-element array gives three entries.
        Hashtable attrs = new Hashtable(attrArray.length / 2);

        // even indices are keys, odd values
        // assumes the array is valid and filled as [key, value, key, value...]
        for (int i = 0; i < attrArray.length; i+=2) {
            String name = attrArray[i];
            // An odd-length array would throw ArrayIndexOutOfBoundsException here on the last key.
            // If a key repeats, the later value replaces the earlier one.
            String value = attrArray[i+1];
            attrs.put(name, value);
        }
        
        return attrs;
    }
    
    private native String[] _getAttributes(int aMidletSuiteId);
}
