/*
 * Checks that the character readers decode UTF-8 correctly even when sequences are split across
 * reads, and reject a malformed sequence. Also checks that InflaterInputStream restores both
 * zlib-wrapped and raw deflate data, reports matching input and output totals, and copes with
 * compressed data delivered a few bytes at a time.
 */
package com.galrara.midp.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class DecodingTest {
    // 1-, 2- and 3-byte UTF-8 sequences
    private static final String TEXT = "a\u00e9\u20acz";

    private static String readAll(Reader aReader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] chars = new char[8];
        int n;
        // The 8-char buffer makes readers with larger input fill it over several calls.
        while ((n = aReader.read(chars, 0, chars.length)) != -1) {
            text.append(chars, 0, n);
        }
        return text.toString();
    }

    /**
     * A stream of aBytes that gives at most aPiece bytes a read, as a socket may.
     */
    private static InputStream pieces(byte[] aBytes, final int aPiece) {
        return new ByteArrayInputStream(aBytes) {
            // Caps every array read at aPiece bytes, so multi-byte sequences and compressed blocks
            // arrive split across calls.
            public synchronized int read(byte[] aBuffer, int aOffset, int aLength) {
                return super.read(aBuffer, aOffset, Math.min(aLength, aPiece));
            }
        };
    }

    @Test
    public void utf8DecodesSequencesSplitAcrossReads() throws Exception {
        byte[] bytes = TEXT.getBytes("UTF-8");
        // With one-byte reads, the bytes of é and € reach the converter separately and must be
        // joined.
        assertEquals(TEXT, readAll(new GenericInputStreamReader(new UTF8Converter(), pieces(bytes, 1))));
        assertEquals(TEXT, readAll(new UTF8Reader(new ByteArrayInputStream(bytes))));
        try {
            // 0xC3 opens a two-byte sequence, but 'a' is not a continuation byte, so decoding must
            // fail.
            readAll(new UTF8Reader(new ByteArrayInputStream(new byte[] {(byte) 0xc3, 'a'})));
            fail();
        } catch (IOException e) {
            assertEquals("UTF8 format error", e.getMessage());
        }
    }

    @Test
    public void inflaterReadsZlibAndRawDeflate() throws Exception {
        StringBuilder text = new StringBuilder();
        // 300 similar lines compress well, which the single deflate call below relies on.
        for (int i = 0; i < 300; i++) {
            text.append("line ").append(i).append('\n');
        }
        byte[] data = text.toString().getBytes("UTF-8");
        for (boolean raw : new boolean[] {false, true}) {
            // With nowrap set to true, the Deflater writes raw deflate data without the zlib
            // header and checksum.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, raw);
            deflater.setInput(data);
            deflater.finish();
            // The buffer is as long as the input; the repetitive text deflates to far less, so one
            // deflate call holds all of it.
            byte[] deflated = new byte[data.length];
            int length = deflater.deflate(deflated);
            // The raw stream is bounded to length bytes, while the zlib stream gets the whole
            // buffer with its zero tail plus length.
            InflaterInputStream in = raw ? new InflaterInputStream(new ByteArrayInputStream(deflated, 0, length))
                : new InflaterInputStream(new ByteArrayInputStream(deflated), length);
            assertArrayEquals(data, inflate(in));
            assertEquals(data.length, in.getTotalOut());
            // Both totals must match exactly, so the inflater must not count the zero tail after
            // the data as input.
            assertEquals(length, in.getTotalIn());
            in.close();
            // The zlib stream again, arriving in 1- and 7-byte pieces as from a socket
            for (int piece : raw ? new int[0] : new int[] {1, 7}) {
                in = new InflaterInputStream(pieces(Arrays.copyOf(deflated, length), piece));
                assertArrayEquals(data, inflate(in));
            }
        }
    }

    private static byte[] inflate(InputStream aIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int n;
        // A 100-byte buffer makes the inflater deliver its output over many reads.
        while ((n = aIn.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
