/*
 * Stand-in phone: the natives of com.galrara.midp.io.InflaterInputStream, on java.util.zip. The
 * first two bytes of input tell a zlib stream from a raw deflate stream; a first byte that comes
 * alone waits for the next.
 */
package device.com.galrara.midp.io;

import device.Handles;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterInputStream {
    private static final int KEZlibErrData = -11502;
    private static final int KEZlibErrInflateTerminated = -11507;

    private static final int ADLER32 = 1;
    private static final int TOTAL_OUT = 2;

    private static final Handles<Stream> sInflaters = new Handles<Stream>();

    /**
     * The inflater of a handle, made by its first two bytes of input, and that input until then.
     */
    private static final class Stream {
        Inflater iInflater;
        byte[] iStart = new byte[0];
    }

    public static int _newStreamingInflater(Object aStream, int aChecksum) {
        return sInflaters.put(new Stream());
    }

    public static void _destroyStreamingInflater(Object aStream, int aHandle) {
        Inflater inflater = sInflaters.remove(aHandle).iInflater;
        if (inflater != null) {
            inflater.end();
        }
    }

    /**
     * Copies the input: the caller's array takes the output next.
     */
    public static int _setInputData(Object aStream, int aHandle, byte[] aData, int aLength) {
        Stream stream = sInflaters.get(aHandle);
        byte[] input = Arrays.copyOf(aData, aLength);
        if (stream.iInflater == null) {
            input = Arrays.copyOf(stream.iStart, stream.iStart.length + aLength);
            System.arraycopy(aData, 0, input, stream.iStart.length, aLength);
            if (input.length < 2) {
                stream.iStart = input;
                return 0;
            }
            // A zlib header: method 8 and a check that makes the first two bytes a multiple of 31
            boolean zlib = (input[0] & 0x0f) == 8 && ((input[0] & 0xff) << 8 | input[1] & 0xff) % 31 == 0;
            stream.iInflater = new Inflater(!zlib);
        }
        stream.iInflater.setInput(input);
        return 0;
    }

    /**
     * @return the number of bytes inflated, 0 when more input is needed, KEZlibErrInflateTerminated
     *         once the stream has ended, or KEZlibErrData
     */
    public static int _inflateInto(Object aStream, int aHandle, byte[] aBuffer, int aOffset, int aLength) {
        Inflater inflater = sInflaters.get(aHandle).iInflater;
        if (inflater == null) {
            return 0;
        }
        try {
            int length = inflater.inflate(aBuffer, aOffset, aLength);
            return length == 0 && inflater.finished() ? KEZlibErrInflateTerminated : length;
        } catch (DataFormatException e) {
            return KEZlibErrData;
        }
    }

    public static int _getInfo(Object aStream, int aHandle, int aInfo) {
        Inflater inflater = sInflaters.get(aHandle).iInflater;
        if (inflater == null) {
            return aInfo == ADLER32 ? 1 : 0;
        }
        switch (aInfo) {
        case ADLER32:
            return inflater.getAdler();
        case TOTAL_OUT:
            return (int) inflater.getBytesWritten();
        default:
            return (int) inflater.getBytesRead();
        }
    }
}
