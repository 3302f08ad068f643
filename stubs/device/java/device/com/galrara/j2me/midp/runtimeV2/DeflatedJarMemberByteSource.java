/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.DeflatedJarMemberByteSource,
 * a JAR member compressed with deflate, inflated whole by java.util.zip; it is read as a stored
 * member is.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class DeflatedJarMemberByteSource extends StoredJarMemberByteSource {
    public static int _makeInstance(Object aSource, int aFileHandle, int aDataOffset,
            int aCompressedSize, int aUncompressedSize) {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(NativeFile.read(aFileHandle, aDataOffset, aCompressedSize));
            byte[] bytes = new byte[aUncompressedSize];
            int n = 0;
            while (n < bytes.length && !inflater.finished()) {
                int inflated = inflater.inflate(bytes, n, bytes.length - n);
                if (inflated == 0 && inflater.needsInput()) {
                    return 0;
                }
                n += inflated;
            }
            return n == bytes.length ? JarMembers.open(bytes) : 0;
        } catch (IOException e) {
            return 0;
        } catch (DataFormatException e) {
            return 0;
        } finally {
            inflater.end();
        }
    }
}
