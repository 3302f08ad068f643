/*
 * Stand-in phone: the natives of com.galrara.javax.bluetooth.BluetoothManager, the phone's
 * Bluetooth power and discoverable mode. The power is on unless the setting "bluetooth.power" is
 * "off"; asked to turn it on, the user answers as "prompt.bluetooth.power" (else "prompt") says.
 * The discoverable mode starts as "bluetooth.discoverable" (default 0, not discoverable).
 */
package device.com.galrara.javax.bluetooth;

import device.Policy;
import device.Settings;

public final class BluetoothManager {
    private static boolean sPowerOn = !"off".equals(Settings.get("bluetooth.power", "on"));
    private static int sDiscoverable = Settings.getInt("bluetooth.discoverable", 0);

    public static int _initBT(Object aManager, int aServer) {
        return 1;
    }

    public static void _dispose(Object aManager, int aHandle) {
    }

    public static int _isPowerOn(Object aManager, int aHandle) {
        return sPowerOn ? 1 : 0;
    }

    public static int _askPower(Object aManager, int aHandle, String aSuite) {
        int answer = Policy.answer("bluetooth.power");
        return answer == Policy.GRANTED || answer == Policy.GRANTED_ONCE ? 1 : 0;
    }

    public static int _setPowerOn(Object aManager, int aHandle, boolean aOn) {
        sPowerOn = aOn;
        return 0;
    }

    public static int _getDiscoverable(Object aManager, int aHandle) {
        return sDiscoverable;
    }

    public static int _setDiscoverable(Object aManager, int aHandle, int aMode) {
        sDiscoverable = aMode;
        return 0;
    }
}
