/*
 * Runs a MIDlet that prints one "name=value" line for each system property in a fixed list, under
 * different suite settings, and searches its output for the lines each test expects. The shared
 * suite supplies the device values. Each test then adds its own setting (a domain, a denied
 * permission prompt or a platform property) before starting the run and checking that it exits
 * with code 0.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class SystemPropertiesTest {
    /**
     * Prints the system properties it reads, then ends.
     */
    public static class Reader extends MIDlet {
        /**
         * Order matters: the first test's expected values line up by index with the first eleven
         * names here, up to mmsc.
         */
        static final String[] NAMES = {"com.nokia.mid.batterylevel", "com.nokia.mid.imei",
            "com.nokia.mid.dateformat", "com.nokia.mid.timeformat", "com.nokia.network.access",
            "com.nokia.mid.imsi", "com.nokia.mid.msisdn", "com.nokia.mid.unknown", "phone.own",
            "wireless.messaging.sms.smsc", "wireless.messaging.mms.mmsc", "microedition.profiles",
            "microedition.encoding", "microedition.platform", "fileconn.dir.photos", "test.option", "java.version"};

        protected void startApp() {
            for (int i = 0; i < NAMES.length; i++) {
                // A property the runtime does not know prints as "null", because the string
                // concatenation turns a null value into that word.
                System.out.println(NAMES[i] + "=" + System.getProperty(NAMES[i]));
            }
            // Ending the MIDlet lets the run finish, so its exit code and output can be read.
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    /**
     * Builds a new Suite on every call, so settings that one test chains on never reach another
     * test.
     */
    private static Suite suite() throws Exception {
        return new Suite("Properties").midlet(Reader.class).setting("batterylevel", "80")
            .setting("imei", "350000000000001").setting("imsi", "244000000000002").setting("msisdn", "+358401")
            .setting("dateformat", "European").setting("dateseparator", ".")
            .setting("timeformat", "24h").setting("timeseparator", ":")
            .setting("networkaccess", "pd").setting("networkaccess.1", "wlan").setting("property.phone.own", "mine")
            .setting("smsc", "+358400000000").setting("mmsc", "http://mmsc.invalid");
    }

    @Test
    public void deviceInformationComesFromTheHandlersAndThePhone() throws Exception {
        Suite.Run run = suite().setting("domain", "*OPD*").start(Reader.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        // Dates and times combine format and separator: European with "." gives dd.MM.yyyy, and
        // 24h with ":" gives HH:mm. Of the two network access settings, "pd" and "wlan", the test
        // expects wlan.
        String[] expected = {"80", "350000000000001", "dd.MM.yyyy", "HH:mm", "wlan", "244000000000002",
            "+358401", "null", "mine", "+358400000000", "http://mmsc.invalid"};
        for (int i = 0; i < expected.length; i++) {
            // The trailing newline keeps an expected value from matching only the start of a
            // longer one.
            assertTrue(output, output.contains(Reader.NAMES[i] + "=" + expected[i] + "\n"));
        }
    }

    @Test
    public void aMIDletReadsTheRuntimesPropertiesThroughJavaLangSystem() throws Exception {
        // A "property."-prefixed setting supplies microedition.platform, and the -D argument given
        // to start reaches the MIDlet as test.option.
        Suite.Run run = suite().setting("property.microedition.platform", "Phone/1")
            .start(Reader.class, "-Dtest.option=on");
        assertEquals(0, run.exitCode());
        String output = run.output();
        // The encoding and java.version lines must match the JVM running the test itself.
        String[] expected = {"com.nokia.mid.imei=350000000000001", "com.nokia.mid.unknown=null",
            "microedition.profiles=MIDP-2.0", "microedition.encoding=" + Charset.defaultCharset().name(),
            "microedition.platform=Phone/1", "fileconn.dir.photos=file:///C:/Data/Images/", "test.option=on",
            "java.version=" + System.getProperty("java.version")};
        for (String line : expected) {
            assertTrue(output, output.contains(line + "\n"));
        }
    }

    @Test
    public void imsiNeedsItsPermissionAndMsisdnATrustedDomain() throws Exception {
        // Unlike the first test, no domain is set here and the IMSI prompt is denied. Both IMSI
        // and MSISDN should read null, while IMEI still comes through.
        Suite.Run run = suite().setting("prompt.com.nokia.mid.Mobinfo.IMSI", "denied").start(Reader.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("com.nokia.mid.imsi=null\n"));
        assertTrue(output, output.contains("com.nokia.mid.msisdn=null\n"));
        assertTrue(output, output.contains("com.nokia.mid.imei=350000000000001\n"));
    }
}
