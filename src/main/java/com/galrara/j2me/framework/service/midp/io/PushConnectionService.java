package com.galrara.j2me.framework.service.midp.io;

import java.io.IOException;

/**
 * Registers and queries push connections and alarms for MIDlets.
 */
public interface PushConnectionService {
  
  /**
   * Throws ClassNotFoundException when the named MIDlet class is unknown.
   */
  long registerAlarm(String aMIDletName, long aTime)
                             throws ClassNotFoundException;
  
  String getFilter(String aConnection);
  
  String getMIDlet(String aConnection);
  
  String[] listConnections(boolean aAvail);
  
  void registerConnection(String aConnection, String aMIDlet, String aFilter)
                             throws ClassNotFoundException, IOException;
  
  /**
   * Returns whether a registration was removed.
   */
  boolean unregisterConnection(String aConnection);
}
