/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.Runtime.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.Policy;
import device.RecordStores;
import device.Settings;

public final class Runtime {
    public static int _initialize() {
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

    public static int _getTrustedSecurityPolicy(int aRuntime, int aMIDletSuiteId, String aVendor,
            String aName, String aKeystore, String aPolicyName, String aProtectionDomain,
            String aHome, String aJarPath) {
        RecordStores.launched(aVendor, aName);
        return Policy.create(aProtectionDomain);
    }

    public static int _getUntrustedSecurityPolicy(int aRuntime, int aMIDletSuiteId, String aVendor,
            String aName, String aPolicyName, String aHome, String aJarPath) {
        RecordStores.launched(aVendor, aName);
        return Policy.create(null);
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
