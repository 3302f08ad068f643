/*
 * Declares a store's identity, path, data size and quota. It also declares notifications for open,
 * close, delete and record changes by index; opened takes a StoreListener and a writeable flag.
 */
package com.galrara.j2me.framework.service.midp.rm;

public interface Store {
  
  String getName();
  
  String getSuite();
  
  String getVendor();
  
  String getPath();
  
  int getDataSize();
  
  int getQuota();
  
  void setMode(boolean aWriteable);
  
  boolean isLocal();
  
  void opened(StoreListener aListener, boolean aWriteable);
  
  void closed();
  
  void deleted();
  
  void recordAdded(int aIndex);
  
  void recordChanged(int aIndex);
  
  void recordDeleted(int aIndex);
}
