/*
 * Declares callbacks for records added, changed and deleted by index, each in a plain and a local
 * variant.
 */
package com.galrara.j2me.framework.service.midp.rm;

public interface StoreListener {
  
  void recordAdded(int aIndex);
  
  void recordChanged(int aIndex);
  
  void recordDeleted(int aIndex);
  
  void localRecordAdded(int aIndex);
  
  void localRecordChanged(int aIndex);
  
  void localRecordDeleted(int aIndex);
}
