/*
 * Declares two accessors for a push registration: a class name and a filter string.
 */
package com.galrara.j2me.framework.service.midp.io;

public interface PushConnection {
  
  String getClassName();
  
  String getFilter();
}
