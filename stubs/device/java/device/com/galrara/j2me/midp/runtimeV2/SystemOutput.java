/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.SystemOutput, the phone's
 * console, which is this process's standard output.
 */
package device.com.galrara.j2me.midp.runtimeV2;

public final class SystemOutput {
    public static int _write(int aHandle, byte[] aBytes, int aOffset, int aLength) {
        System.out.write(aBytes, aOffset, aLength);
        System.out.flush();
        return aLength;
    }
}
