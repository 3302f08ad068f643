/*
 * Callback that receives the stopped application, for listeners added through
 * Application.addListener.
 */
package com.galrara.j2me.framework.service.app;

public interface ApplicationListener {
    void stopped(Application aApplication);
}
