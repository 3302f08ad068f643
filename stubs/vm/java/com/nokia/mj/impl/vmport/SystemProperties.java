/*
 * Stand-in VM: the system properties of the VM's class library. On the phone
 * java.lang.System.getProperty answers from the runtime (com.galrara.j2me.System.getProperty).
 * Installed when the phone starts the runtime, these do the same once the runtime is made: a key
 * that the runtime answers gives its value, any other key the JDK's own. The device stand-ins
 * read their settings from the JDK's own properties, so that no lookup runs back into itself.
 */
package com.nokia.mj.impl.vmport;

import com.galrara.j2me.midp.runtimeV2.Runtime;

import java.util.Properties;

public final class SystemProperties extends Properties {
    /**
     * The JDK's own properties.
     */
    public static final Properties JDK = System.getProperties();

    private SystemProperties() {
        putAll(JDK);
    }

    public static void install() {
        System.setProperties(new SystemProperties());
    }

    public String getProperty(String aKey) {
        // While the runtime is being made, its own thread finds it null.
        String value = Runtime.RUNTIME != null ? com.galrara.j2me.System.getProperty(aKey) : null;
        return value != null ? value : super.getProperty(aKey);
    }
}
