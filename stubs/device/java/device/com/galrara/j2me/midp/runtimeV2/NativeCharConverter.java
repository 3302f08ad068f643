/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.NativeCharConverter, the
 * phone's character converters, here the JDK's charsets. Characters that an encoding cannot
 * hold, and bytes that are no character of it, become its replacement.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import device.Handles;

public final class NativeCharConverter {
    private static final Handles<NativeCharConverter> sConverters = new Handles<NativeCharConverter>();

    private final Charset iCharset;
    private final CharsetDecoder iDecoder;
    // The bytes of a character cut at the end of the last streamed bytes.
    private byte[] iCarried = new byte[0];

    private NativeCharConverter(Charset aCharset) {
        iCharset = aCharset;
        iDecoder = aCharset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * @return the handle of a converter for the encoding, -1 when there is none
     */
    static int create(String aEncoding) {
        try {
            return sConverters.put(new NativeCharConverter(Charset.forName(aEncoding)));
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public static byte[] _convertFromUnicode(int aHandle, char[] aChars, int aOffset, int aLength,
            int[] aErrorCode) {
        ByteBuffer bytes = sConverters.get(aHandle).iCharset.encode(CharBuffer.wrap(aChars, aOffset, aLength));
        byte[] result = new byte[bytes.remaining()];
        bytes.get(result);
        return result;
    }

    public static char[] _convertToUnicode(int aHandle, byte[] aBytes, int aOffset, int aLength,
            boolean aStreaming, int[] aErrorCode) {
        NativeCharConverter converter = sConverters.get(aHandle);
        synchronized (converter) {
            ByteBuffer in = ByteBuffer.allocate(converter.iCarried.length + aLength);
            in.put(converter.iCarried).put(aBytes, aOffset, aLength).flip();
            CharsetDecoder decoder = converter.iDecoder;
            CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 2);
            decoder.decode(in, out, !aStreaming);
            if (!aStreaming) {
                decoder.flush(out);
                decoder.reset();
            }
            converter.iCarried = new byte[in.remaining()];
            in.get(converter.iCarried);
            out.flip();
            char[] result = new char[out.remaining()];
            out.get(result);
            return result;
        }
    }

    public static void _finalize(int aHandle) {
        sConverters.remove(aHandle);
    }
}
