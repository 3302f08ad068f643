/*
 * Supplies the MMSC property by reading it from the MMS connection session on every request, so it
 * is always reported as dynamic.
 */
package com.nokia.mj.impl.rt.properties.wma;

import com.nokia.mj.impl.rt.DynamicProperty;
import com.nokia.mj.impl.rt.DynamicPropertyInfo;

public final class MmsC implements DynamicProperty
{
   public MmsC()
   {
   }

   public void getProperty(DynamicPropertyInfo aDynamicPropertyInfo)
   {
       aDynamicPropertyInfo.setPropertyValue(
               com.nokia.javax.wireless.messaging.MMSConnectionSession.getMMSC());
       // Marks the value dynamic so it is not treated as fixed and is read again on later
       // requests.
       aDynamicPropertyInfo.setIsPropertyValueStatic(false); 
       
   }
}
