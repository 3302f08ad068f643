/*
 * Supplies the SMS service centre number as a dynamic property, read from the SMS connection
 * session on each request.
 */
package com.nokia.mj.impl.rt.properties.wma;

import com.nokia.mj.impl.rt.DynamicProperty;
import com.nokia.mj.impl.rt.DynamicPropertyInfo;

public final class SmsC implements DynamicProperty
{         
   public SmsC()
   { 
   }

   public void getProperty(DynamicPropertyInfo aDynamicPropertyInfo)
   {
       String smsc = null;       
       com.galrara.javax.wireless.messaging.SMSConnectionSession smsSession = 
               com.galrara.javax.wireless.messaging.SMSConnectionSession.getSession();
       // Only the number lookup is guarded, and getSession runs outside the try. Any Throwable
       // from getServiceCentreNum is swallowed, so the property is reported as null instead of
       // failing.
       try
       {
           smsc = smsSession.getServiceCentreNum();
       }
       catch(Throwable t)
       {}
       aDynamicPropertyInfo.setPropertyValue(smsc);
       aDynamicPropertyInfo.setIsPropertyValueStatic(false);
   }
}
