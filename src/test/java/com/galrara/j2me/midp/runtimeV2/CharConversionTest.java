/*
 * Runs a MIDlet that round-trips sample text through the runtime's encoders and decoders and
 * prints the results, and a test that starts it in a suite and checks the console output. For each
 * encoding Converter writes the name, the encoded bytes as hex and the decoded text. It then
 * decodes Shift_JIS from a stream that yields one byte per read, and finally asks for an unknown
 * encoding.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class CharConversionTest {
    /**
     * Converts text both ways in several encodings and writes the results on the device's
     * console, then ends.
     */
    public static class Converter extends MIDlet {
        protected void startApp() {
            com.galrara.j2me.Runtime runtime = com.galrara.j2me.Profile.PROFILE.getRuntime();
            // Each row pairs an encoding name with text it can represent; the hex expected for
            // each row is asserted in the test below.
            String[][] cases = {{"UTF-8", "caf\u00e9 \u20ac"}, {"ISO8859_1", "caf\u00e9"},
                {"Shift_JIS", "\u65e5\u672c\u8a9e"}};
            try {
                Writer out = runtime.getWriter("UTF-8", com.galrara.j2me.System.getOutput());
                for (int i = 0; i < cases.length; i++) {
                    char[] chars = cases[i][1].toCharArray();
                    byte[] bytes = runtime.charToByteArray(chars, 0, chars.length, cases[i][0]);
                    StringBuffer hex = new StringBuffer();
                    for (int j = 0; j < bytes.length; j++) {
                        // OR-ing 0x100 onto the unsigned byte forces three hex digits and
                        // substring(1) keeps the last two, so byte 0x0a gives "10a" then "0a", and
                        // every byte takes exactly two characters.
                        hex.append(Integer.toHexString(bytes[j] & 0xff | 0x100).substring(1));
                    }
                    out.write(cases[i][0] + " " + hex + " "
                        + new String(runtime.byteToCharArray(bytes, 0, bytes.length, cases[i][0])) + "\n");
                }
                // A stream that gives one byte a read splits each two-byte character.
                java.io.Reader in = runtime.getReader("Shift_JIS",
                    new ByteArrayInputStream(new byte[] {(byte) 0x93, (byte) 0xfa, 'x', (byte) 0x96, (byte) 0x7b}) {
                        // Capping the length at 1 makes every bulk read return one byte, so the
                        // reader has to keep the first byte of a two-byte character until the next
                        // read; the test expects both characters intact around the 'x'.
                        public synchronized int read(byte[] aBytes, int aOffset, int aLength) {
                            return super.read(aBytes, aOffset, Math.min(aLength, 1));
                        }
                    });
                StringBuffer split = new StringBuffer();
                for (int c = in.read(); c != -1; c = in.read()) {
                    split.append((char) c);
                }
                out.write("split " + split + "\n");
                // The test expects null from all three calls for this name, each printed as
                // "null".
                out.write("unknown " + runtime.getReader("X-NOWHERE", null) + " " + runtime.getWriter("X-NOWHERE", null)
                    + " " + runtime.byteToCharArray(new byte[1], 0, 1, "X-NOWHERE") + "\n");
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // notifyDestroyed is reached after the catch as well, so the MIDlet ends whether or
            // not writing failed.
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    @Test
    public void encodingsConvertBothWaysAndUnknownOnesGiveNull() throws Exception {
        Suite.Run run = new Suite("Conversion").midlet(Converter.class).start(Converter.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("UTF-8 636166c3a920e282ac caf\u00e9 \u20ac\n"));
        assertTrue(output, output.contains("ISO8859_1 636166e9 caf\u00e9\n"));
        assertTrue(output, output.contains("Shift_JIS 93fa967b8cea \u65e5\u672c\u8a9e\n"));
        assertTrue(output, output.contains("split \u65e5x\u672c\n"));
        assertTrue(output, output.contains("unknown null null null\n"));
    }
}
