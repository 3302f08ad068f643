/*
 * Checked exception base class; StoreNotFoundException extends it, so catching StoreException
 * covers both.
 */
package com.galrara.j2me.framework.service.midp.rm;

public class StoreException extends Exception {
  
  public StoreException() {
    super();
  }
}
