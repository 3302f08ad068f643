package com.galrara.j2me.framework.service.midp.io;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Registers and queries push connections and alarms for MIDlets.
 */
public interface PushConnectionService {
  
  /**
   * Throws ClassNotFoundException when the named MIDlet class is unknown, and
   * ConnectionNotFoundException when the phone does not keep the alarm.
   */
  long registerAlarm(String aMIDletName, long aTime)
                             throws ClassNotFoundException, ConnectionNotFoundException;
  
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
