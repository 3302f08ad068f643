/*
 * Extends AMS with lookup of an application under construction by class name, and with getting and
 * setting the current application.
 */
package com.galrara.j2me.framework.service.midp.app;

import com.galrara.j2me.framework.service.app.AMS;

public interface MIDPAMS extends AMS {
  MIDPApplication getApplicationUnderConstruction(String aClassName);

  MIDPApplication getCurrentApplication();
  
  void setCurrentApplication(MIDPApplication aApplication);
}
