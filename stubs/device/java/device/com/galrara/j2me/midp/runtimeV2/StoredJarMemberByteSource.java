/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.StoredJarMemberByteSource, a
 * JAR member stored without compression.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

public class StoredJarMemberByteSource {
    public static int _makeInstance(Object aSource, int aFileHandle, int aDataOffset, int aSize) {
        try {
            return JarMembers.open(NativeFile.read(aFileHandle, aDataOffset, aSize));
        } catch (IOException e) {
            return 0;
        }
    }

    public static int _getBytes(Object aSource, int aHandle, byte[] aBytes, int aLength) {
        return JarMembers.getBytes(aHandle, aBytes, aLength);
    }

    public static int _getOffSetBytes(Object aSource, int aHandle, byte[] aBytes, int aOffset, int aLength) {
        return JarMembers.getOffSetBytes(aHandle, aBytes, aOffset, aLength);
    }

    public static void _destroyInstance(Object aSource, int aHandle) {
        JarMembers.close(aHandle);
    }
}
