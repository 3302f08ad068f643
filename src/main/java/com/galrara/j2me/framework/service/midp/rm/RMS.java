/*
 * Declares store lookup by name, or by name, vendor and suite (which may throw
 * StoreNotFoundException), plus a reserve file name per vendor and suite.
 */
package com.galrara.j2me.framework.service.midp.rm;

public interface RMS {
  
  Store getStore(String aName);
  
  Store getStore(String aName, String aVendorName, String aSuiteName)
                             throws StoreNotFoundException;
  
  String getReserveFileName(String aVendorName, String aSuiteName);
}
