/*
 * Looks up applications by id, optionally narrowed to a given version string.
 */
package com.galrara.j2me.framework.service.app;

public interface AMS {
    public Application getApplication(String aAppId);
    
    public Application getApplication(String aAppId, String aVersion);
}
