package com.galrara.midp.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * UTF8 converter.
 */
public final class UTF8Converter implements CharConverter {
    /**
     * Collects the characters of one convertToUnicode call. It is reset at the start of each call,
     * so the returned array holds only that call's output.
     */
    private CharBuffer iChars = new CharBuffer(64);
    
    public UTF8Converter() {
        // Holds the lead byte of a sequence cut off at the end of a streaming chunk, plus the
        // second byte for 3-byte sequences.
        iBufferedBytes = new byte[3];
    }
    
    public char[] convertToUnicode(byte[] aBytes, int aOffset,
            int aNBytesToConvert, boolean aStreaming) throws IOException
    {
        iChars.reset();
        
        // Without streaming, a sequence cut off at the end is dropped, and an invalid sequence
        // silently ends the conversion.
        if (aStreaming == false) {
            convertToUnicodeInternal(aBytes, aOffset, aNBytesToConvert, false);
        } else {
            // Bytes left over from the previous chunk are completed first, as far as this chunk
            // reaches. A split 0xC3 0xA9 (one byte per chunk) therefore still decodes to the
            // single character 0x00E9.
            if (iBufferedByteCount > 0) {
                int sequenceLength = (iBufferedBytes[0] & 0xf0) == 0xe0 ? 3 : 2;
                while (iBufferedByteCount < sequenceLength && aNBytesToConvert > 0) {
                    iBufferedBytes[iBufferedByteCount++] = aBytes[aOffset++];
                    aNBytesToConvert--;
                }
                if (iBufferedByteCount < sequenceLength) {
                    return iChars.toCharArray();
                }
                if (convertToUnicodeInternal(iBufferedBytes, 0, sequenceLength, true) != 0) {
                    throw new IOException();
                }
            }
            // Saves 0, 1 or 2 for the next call; 0 means the chunk ended on a sequence boundary.
            iBufferedByteCount = convertToUnicodeInternal(aBytes, aOffset, aNBytesToConvert, true);
        }
        
        return iChars.toCharArray();
    }
    
    public byte[] convertFromUnicode(char[] aChars, int aOffset,
            int aNCharsToConvert) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        for (int i = 0; i < aNCharsToConvert; i++) {
            // Every char is encoded on its own: 0x00E9 gives 0xC3 0xA9, and 0x20AC gives 0xE2 0x82
            // 0xAC. Surrogate halves each become a 3-byte sequence.
            char c = aChars[aOffset+i];
            if (c <= 0x7f) {
                bos.write((byte)c);
            } else if (c >= 0x80 && c <= 0x7ff) {
                bos.write(0xc0 | ((c >> 6) & 0x1f));
                bos.write(0x80 |  (c       & 0x3f));
            } else {
                bos.write(0xe0 | ((c >> 12) & 0x0f));
                bos.write(0x80 | ((c >> 6) & 0x3f));
                bos.write(0x80 | (c & 0x3f));
            }
        }
        
        return bos.toByteArray();
    }

    /*
     * Returns the number of bytes buffered (1 or 2) if the end of chunk is
     * reached in the middle of an UTF8 sequence, otherwise 0. An invalid
     * byte sequence throws if streaming, otherwise stops the conversion.
     */
    private int convertToUnicodeInternal(byte[] aBytes, int aOffset,
            int aNBytesToConvert, boolean aStreaming) throws IOException
    {
        int x, y, z;

        CharBuffer buffer = iChars;
        for (int i = 0; i < aNBytesToConvert; i++) {
            x = aBytes[aOffset+i] & 0xff;

            if (x <= 0x7f) {
                buffer.append((char)x);
                continue;
            }

            // Multibyte sequence

            if (++i == aNBytesToConvert) {
                // The sequence length was >= 2 bytes and not all of them were
                // included in this chunk. The first byte is kept so that the
                // sequence can be completed from the next chunk

                iBufferedBytes[0] = (byte)x;
                return 1;
            }

            y = aBytes[aOffset+i] & 0xff;
        
            // A second byte must have the form 10xxxxxx.
            if ((y & 0xc0) != 0x80) {
                // Invalid 2nd byte
                if (aStreaming) {
                    throw new IOException();
                } else {
                    return 0;
                }
            }

            switch (x & 0xf0) {
            case 0xe0:
                // 3 byte UTF-8 sequences
                if (++i == aNBytesToConvert) {
                    // We got an input of 2 consecutive bytes of a 3 byte sequence
                    // at the end of the buffer. We need to store both bytes
                    // 'x' and 'y' in order to restart the decoding.             
                    iBufferedBytes[0] = (byte)x;
                    iBufferedBytes[1] = (byte)y;
                    return 2;
                }                    

                z = aBytes[aOffset+i] & 0xff;
        
                if ((z & 0xc0) != 0x80) {
                    // Invalid 3rd byte
                    if (aStreaming) {
                        throw new IOException();
                    } else {
                        return 0;
                    }
                }
                // For example, 0xE2 0x82 0xAC gives (0x2 << 12) + (0x02 << 6) + 0x2C = 0x20AC.
                buffer.append((char)((((char)x & 0x0f) << 12) + (((char)y & 0x3f) << 6) + ((char)z & 0x3f)));
                break;

            case 0xc0:
            case 0xd0:
                // 2 byte UTF-8 sequences
                buffer.append((char)((((char)x & 0x1f) << 6) + ((char)y & 0x3f)));
                break;

            // Lead bytes 0xF0-0xFF and stray bytes 0x80-0xBF consume two bytes here and produce no
            // character.
            default:
                // 4 byte and greater UTF-8 sequences not supported
                break;
            }
        }
    
        return 0;
    }
    
    private byte[] iBufferedBytes;
    private int iBufferedByteCount;
}
