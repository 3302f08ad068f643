/*
 * Callback interface with one method per application event. Each method receives the
 * MIDPApplication concerned, and uncaughtException also gets the Throwable. Listeners are
 * registered through MIDPApplication.addListener.
 */
package com.galrara.j2me.framework.service.midp.app;

public interface MIDPApplicationListener {

  void started(MIDPApplication aApplication);
  
  void paused(MIDPApplication aApplication);
  
  void resumed(MIDPApplication aApplication);
  
  void stopped(MIDPApplication aApplication);
  
  void timedOut(MIDPApplication aApplication);
  
  void uncaughtException(MIDPApplication aApplication, Throwable aThrowable);
  
  void autoStartDisallowed(MIDPApplication aApplication);
  
  void startDisallowed(MIDPApplication aApplication);
}
