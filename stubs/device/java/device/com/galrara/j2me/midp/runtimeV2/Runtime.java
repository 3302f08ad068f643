/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.Runtime.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import com.nokia.mj.impl.vmport.SystemProperties;

import device.Drives;
import device.Policy;
import device.RecordStores;
import device.Settings;

import java.nio.charset.Charset;
import java.util.Locale;

public final class Runtime {
    /**
     * The phone starts the runtime: the VM's system properties answer from it once it is made.
     */
    public static int _initialize() {
        SystemProperties.install();
        return 1;
    }

    /**
     * The phone's own properties are its settings "property.<key>".
     */
    public static boolean _haveDynamicProperties(int aHandle) {
        return true;
    }

    public static String _getDynamicProperty(int aHandle, String aKey) {
        return Settings.get("property." + aKey, null);
    }

    /**
     * @return the phone's MIDP 2.0 / CLDC 1.1 properties, in pairs of name and value; this
     *         machine is its platform
     */
    public static String[] _getProperties(int aHandle) {
        String[] properties = {"microedition.profiles", "MIDP-2.0", "microedition.configuration", "CLDC-1.1",
            "microedition.platform", SystemProperties.JDK.getProperty("os.name") + "/"
                + SystemProperties.JDK.getProperty("os.version")};
        for (int i = 0; i < properties.length; i += 2) {
            properties[i + 1] = Settings.get("property." + properties[i], properties[i + 1]);
        }
        return properties;
    }

    /**
     * @return the phone's default encoding, this machine's
     */
    public static String _getEncoding(int aHandle) {
        return Settings.get("property.microedition.encoding", Charset.defaultCharset().name());
    }

    /**
     * @return the phone's locale, this machine's, as "language-COUNTRY"
     */
    public static String _getLocale(int aHandle) {
        Locale locale = Locale.getDefault();
        return Settings.get("property.microedition.locale", locale.getCountry().length() == 0
            ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry());
    }

    /**
     * @return the handle of a converter for the encoding, -1 when the phone has none
     */
    public static int _getCharConverter(int aHandle, String aEncoding) {
        return NativeCharConverter.create(aEncoding);
    }

    /**
     * The phone's console is this process's standard output.
     */
    public static int _getSystemOutput(int aHandle) {
        return 1;
    }

    /**
     * @return the places of the phone's drives: property name, path, URL
     */
    public static String[] _getDirLocatorProperties(int aHandle) {
        return Drives.locators();
    }

    public static int _getTrustedSecurityPolicy(int aRuntime, int aMIDletSuiteId, String aVendor,
            String aName, String aKeystore, String aPolicyName, String aProtectionDomain,
            String aHome, String aJarPath) {
        RecordStores.launched(aVendor, aName);
        return Drives.launched(aMIDletSuiteId, aHome, Policy.create(aProtectionDomain));
    }

    public static int _getUntrustedSecurityPolicy(int aRuntime, int aMIDletSuiteId, String aVendor,
            String aName, String aPolicyName, String aHome, String aJarPath) {
        RecordStores.launched(aVendor, aName);
        return Drives.launched(aMIDletSuiteId, aHome, Policy.create(null));
    }

    /**
     * Every MIDlet may run.
     */
    public static boolean _startMIDlet(int aMIDletSuiteId, int aMIDletOrdinal, String aVendor,
            String aName, String aHome, String aJarPath) {
        return true;
    }

    public static void _midletDestroyed(int aMIDletSuiteId, int aMIDletOrdinal, String aVendor,
            String aName, String aHome, String aJarPath) {
    }
}
