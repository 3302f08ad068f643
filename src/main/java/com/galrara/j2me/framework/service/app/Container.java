package com.galrara.j2me.framework.service.app;

import com.galrara.j2me.framework.Service;

/**
 * Names, vendor, properties and services of the hosting container.
 */
public interface Container {
    /**
     * Get name of the container
     */
    String getName();
    /**
     * Get vendor of the container
     */
    String getVendor();
    
    String getProperty(String aKey);

    /**
     * Returns a service
     */
    Service getService(String aName);
}
