/*
 * Stand-in phone: its settings, read from system properties named "device.<key>" given to the
 * JVM (the JDK's own, not the runtime's), with defaults that let the example suite run. Tests set
 * their own.
 */
package device;

import com.nokia.mj.impl.vmport.SystemProperties;

import java.io.File;

public final class Settings {
    private Settings() {
    }

    public static String get(String aKey, String aDefault) {
        return SystemProperties.JDK.getProperty("device." + aKey, aDefault);
    }

    public static int getInt(String aKey, int aDefault) {
        return Integer.parseInt(get(aKey, Integer.toString(aDefault)));
    }

    /**
     * The phone's own folder: its drives (C, E, ...) are folders in it, and so are the record
     * stores and the message inbox.
     */
    public static File root() {
        File root = new File(get("root", "target/device"));
        root.mkdirs();
        return root;
    }
}
