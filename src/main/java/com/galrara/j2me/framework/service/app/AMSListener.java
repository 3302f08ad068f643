/*
 * Empty listener interface that declares no callback methods.
 */
package com.galrara.j2me.framework.service.app;

public interface AMSListener {
    
}
