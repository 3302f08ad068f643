/*
 * Handle to an application that exposes its id, name and version, its container and services, a
 * way to submit a Runnable task, and the adding and removing of listeners that are told when it
 * stops.
 */
package com.galrara.j2me.framework.service.app;

import com.galrara.j2me.framework.Service;

public interface Application {
    String getAppID();

    String getAppName();
    /**
     * Get version information on the application 
     */
    String getAppVersion();

    public void task(Runnable aTask);
    
    Container getContainer();
    
    Service getService(String aName);
    
    void addListener(ApplicationListener aListener);

    void removeListener(ApplicationListener aListener);
}
