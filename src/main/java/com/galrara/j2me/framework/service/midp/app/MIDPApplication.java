/*
 * Extends Application with per-application state and control. This covers listener registration, a
 * home path, a property table, resource streams and a numeric UID. It also covers a thread group,
 * a transient key-value store, pause, resume and shutdown calls, task submission and an icon name.
 */
package com.galrara.j2me.framework.service.midp.app;

import com.galrara.j2me.framework.service.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public interface MIDPApplication extends Application {
  void addListener(MIDPApplicationListener aListener);
  
  String getAppHome();
  
  Hashtable getAppProperties();
  
  InputStream getResourceAsStream(String aName) throws IOException;

  int getUID();
  
  Object getThreadGroup();
  
  Object getTransientProperty(String aKey);
  
  void putTransientProperty(String aKey, Object aValue);

  void pause();
  
  void resume();
  
  void shutdown();
  
  void midletTask(Runnable aTask);
  
  String getAppIcon();
}
