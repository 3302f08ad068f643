/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.RegistryAttributes. The phone
 * keeps no registry of installed suites: a suite started without a JAD has only its manifest.
 */
package device.com.galrara.j2me.midp.runtimeV2;

public final class RegistryAttributes {
    public static String[] _getAttributes(Object aAttributes, int aMIDletSuiteId) {
        return new String[0];
    }
}
