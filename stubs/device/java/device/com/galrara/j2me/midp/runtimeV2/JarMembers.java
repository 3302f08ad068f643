/*
 * Stand-in phone: the members of JAR files that the runtime reads, whole in memory, for the
 * natives of StoredJarMemberByteSource and DeflatedJarMemberByteSource.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.Handles;

final class JarMembers {
    private static final Handles<JarMembers> sMembers = new Handles<JarMembers>();

    private final byte[] iBytes;
    private int iPosition;

    private JarMembers(byte[] aBytes) {
        iBytes = aBytes;
    }

    static int open(byte[] aBytes) {
        return sMembers.put(new JarMembers(aBytes));
    }

    /**
     * Copies up to aLength bytes from the current position.
     *
     * @return the count, 0 at the end of the member
     */
    static int getBytes(int aHandle, byte[] aBuffer, int aLength) {
        JarMembers member = sMembers.get(aHandle);
        if (member == null) {
            return -1;
        }
        int n = Math.max(0, Math.min(aLength, member.iBytes.length - member.iPosition));
        System.arraycopy(member.iBytes, member.iPosition, aBuffer, 0, n);
        member.iPosition += n;
        return n;
    }

    /**
     * Copies up to aLength bytes from aPosition of the member, which becomes the current one.
     */
    static int getOffSetBytes(int aHandle, byte[] aBuffer, int aPosition, int aLength) {
        JarMembers member = sMembers.get(aHandle);
        if (member == null || aPosition < 0 || aPosition > member.iBytes.length) {
            return -1;
        }
        member.iPosition = aPosition;
        return getBytes(aHandle, aBuffer, aLength);
    }

    static void close(int aHandle) {
        sMembers.remove(aHandle);
    }
}
