/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.NativeFile, files opened for
 * reading. The JAR members of an open file read it by position, so that its own position stays.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.Handles;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class NativeFile {
    private static final Handles<RandomAccessFile> sFiles = new Handles<RandomAccessFile>();

    public static int _open(Object aFile, String aPath) {
        try {
            return sFiles.put(new RandomAccessFile(aPath.replace('\\', '/'), "r"));
        } catch (IOException e) {
            return 0;
        }
    }

    public static int _length(Object aFile, int aHandle) {
        try {
            return (int) sFiles.get(aHandle).length();
        } catch (IOException e) {
            return -1;
        }
    }

    public static int _seek(Object aFile, int aHandle, int aOffset, int aWhence) {
        try {
            RandomAccessFile file = sFiles.get(aHandle);
            file.seek(aOffset);
            return aOffset;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads exactly aLength bytes, fewer only at the end of the file.
     */
    public static int _getBytes(Object aFile, int aHandle, byte[] aBuffer, int aLength) {
        RandomAccessFile file = sFiles.get(aHandle);
        int total = 0;
        try {
            while (total < aLength) {
                int n = file.read(aBuffer, total, aLength - total);
                if (n == -1) {
                    break;
                }
                total += n;
            }
            return total;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void _close(Object aFile, int aHandle) {
        RandomAccessFile file = sFiles.remove(aHandle);
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    /**
     * Reads aLength bytes at aPosition of an open file, leaving its position.
     */
    static byte[] read(int aHandle, int aPosition, int aLength) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(aLength);
        RandomAccessFile file = sFiles.get(aHandle);
        if (file == null) {
            throw new IOException("Not open");
        }
        while (buffer.hasRemaining()) {
            if (file.getChannel().read(buffer, aPosition + buffer.position()) == -1) {
                throw new EOFException();
            }
        }
        return buffer.array();
    }
}
