package com.galrara.midp.runtime;

/**
 * Defines a mechanism that can be used to retrieve a legacy property value.
 * An object that acts as a property handler should implement this interface.
 * 
 */

public interface PropertyHandler {
    
    /**
     * There is no key parameter, so each handler supplies exactly one property.
     */
    public String getProperty();
}
