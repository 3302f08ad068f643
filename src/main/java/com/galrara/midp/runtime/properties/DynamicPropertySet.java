package com.galrara.midp.runtime.properties;

import com.galrara.midp.runtime.PropertySet;
import com.nokia.mj.impl.rt.DynamicProperty;
import com.nokia.mj.impl.rt.DynamicPropertyInfo;
import com.nokia.mj.impl.rt.properties.mobinfo.DynamicPropertyHandler;
import com.nokia.mj.impl.rt.properties.wma.MmsC;
import com.nokia.mj.impl.rt.properties.wma.SmsC;

/**
 * The properties that the dynamic property handlers give. The runtime loads the set of a
 * property's family, PropertySet_&lt;family&gt;, which is this class under that name.
 */
public class DynamicPropertySet implements PropertySet {

    // A property name, or a prefix ending in '.', and the handler that gives its value.
    private static final Object[][] HANDLERS = {
        {"com.nokia.mid.", new DynamicPropertyHandler()},
        {"com.nokia.network.access", new DynamicPropertyHandler()},
        {"wireless.messaging.sms.smsc", new SmsC()},
        {"wireless.messaging.mms.mmsc", new MmsC()}};

    public String getProperty(String aKey) {
        for (int i = 0; i < HANDLERS.length; i++) {
            String name = (String) HANDLERS[i][0];
            // A name ending in '.' matches every key that starts with it; other names must match
            // exactly. The first match wins, so order counts.
            if (name.endsWith(".") ? aKey.startsWith(name) : aKey.equals(name)) {
                // The handler fills in the value for the full key asked for.
                DynamicPropertyInfo info = new DynamicPropertyInfo(aKey);
                ((DynamicProperty) HANDLERS[i][1]).getProperty(info);
                return info.getPropertyValue();
            }
        }
        // Keys that no handler covers give null.
        return null;
    }
}
