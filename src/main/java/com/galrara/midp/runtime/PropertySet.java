package com.galrara.midp.runtime;

/**
 * Defines a mechanism for looking up properties by key.
 * 
 */

public interface PropertySet {
    
    /**
     * Unlike PropertyHandler, one set serves many properties, chosen by key.
     */
    public String getProperty(String key);
}
