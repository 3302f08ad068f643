/*
 * Checks how the runtime started by Main hands a suite to a MIDlet and how it answers bad command
 * lines. suite() builds one JAR whose manifest and JAD both set Test-Value, with one stored and
 * one deflated resource. Reader prints the properties, a runtime system property and both
 * resources, and reports whether a second MIDlet construction is refused. The tests launch that
 * suite as the phone's AMS does, with -app alone and with -test, and compare exit codes and
 * output. jarsAndFilesReadAgain uses Jar, NativeFile and NativeInputStream directly in the test
 * JVM, on temporary files made by jar(String).
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class LaunchTest {
    /**
     * Reads what the runtime gives a MIDlet, then ends.
     */
    public static class Reader extends MIDlet {
        protected void startApp() {
            // Test-Value is set in both the JAD and the manifest, and the test expects the JAD
            // value. Test-Manifest exists only in the manifest, and the test expects that value.
            System.out.println("property " + getAppProperty("Test-Value") + " " + getAppProperty("Test-Manifest"));
            // Read through the runtime's own System class; the value comes from -Dtest.option=on
            // given after the runtime's arguments.
            System.out.println("system " + com.galrara.j2me.System.getProperty("test.option"));
            System.out.println("stored " + read("stored.txt"));
            // With a leading slash the name is taken from the JAR root. stored.txt has none and is
            // found beside Reader's package, com/galrara/j2me/midp/runtimeV2.
            System.out.println("deflated " + read("/data/deflated.txt"));
            try {
                // While this MIDlet runs, a second construction is expected to throw
                // SecurityException.
                new Reader();
            } catch (SecurityException e) {
                System.out.println("second construction refused");
            }
            notifyDestroyed();
        }

        private String read(String aName) {
            try (InputStream in = com.galrara.j2me.Profile.PROFILE.getResourceAsStream(getClass(), aName)) {
                // available() is used as the whole size and a single read fills the array. Any
                // error is returned as text so that it shows up in the output.
                byte[] bytes = new byte[in.available()];
                in.read(bytes);
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                return e.toString();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    private static Suite suite() throws Exception {
        return new Suite("Launch").midlet(Reader.class)
            .manifest("Test-Value", "from the manifest").manifest("Test-Manifest", "only in the manifest")
            .jad("MIDlet-Name", "Launch").jad("Test-Value", "from the JAD")
            .resource("com/galrara/j2me/midp/runtimeV2/stored.txt", "kept as it is".getBytes("UTF-8"), false)
            .resource("data/deflated.txt", "squeezed".getBytes("UTF-8"), true);
    }

    @Test
    public void managedLaunchRunsTheMIDletAndEnds() throws Exception {
        // start adds -msid 1 -msin 1 -app Reader; the property and the -ch pair follow as extra
        // arguments.
        Suite.Run run = suite().start(Reader.class, "-Dtest.option=on", "-ch", "com.galrara.test.Reader");
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("property from the JAD only in the manifest"));
        assertTrue(output, output.contains("system on"));
        assertTrue(output, output.contains("stored kept as it is"));
        assertTrue(output, output.contains("deflated squeezed"));
        assertTrue(output, output.contains("second construction refused"));
    }

    @Test
    public void standaloneAndTestLaunchesRunTheSuite() throws Exception {
        Suite suite = suite();
        // launch gives no suite ids, only -app, unlike start.
        Suite.Run standalone = suite.launch("-app", Reader.class.getName());
        assertEquals(0, standalone.exitCode());
        assertTrue(standalone.output(), standalone.output().contains("deflated squeezed"));
        Suite.Run test = suite.launch("-test", "-app", Reader.class.getName());
        assertEquals(0, test.exitCode());
        assertTrue(test.output(), test.output().contains("property from the JAD"));
    }

    @Test
    public void badCommandLinesEndWithTheRuntimesError() throws Exception {
        Suite suite = suite();
        // An unknown option is expected to end the runtime with exit code 1 and the runtime's own
        // message.
        Suite.Run unknown = suite.launch("-msid", "1", "-bogus");
        assertEquals(1, unknown.exitCode());
        assertTrue(unknown.output(), unknown.output().contains("Unrecognized argument: -bogus"));
        Suite.Run missing = suite.launch("-msid");
        assertEquals(1, missing.exitCode());
        assertTrue(missing.output(), missing.output().contains("Bad command line"));
        Suite.Run notInSuite = suite.launch("-msid", "1", "-msin", "1", "-app", "example.Nowhere");
        // An application that the suite does not hold still exits with 0; only the printed message
        // tells it apart.
        assertEquals(0, notInSuite.exitCode());
        assertTrue(notInSuite.output(), notInSuite.output().contains("no application example.Nowhere"));
    }

    /**
     * A JAR with one member named aName, or a file of plain text if aName is null.
     */
    private static String jar(String aName) throws IOException {
        // Each call makes a new temporary file, deleted when the test JVM exits.
        File file = File.createTempFile("member", ".jar");
        file.deleteOnExit();
        if (aName == null) {
            Files.write(file.toPath(), "no archive but plain text".getBytes("UTF-8"));
            return file.getPath();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(aName));
            // The member's content is its own name, so it is never empty.
            out.write(aName.getBytes("UTF-8"));
        }
        return file.getPath();
    }

    @Test
    public void jarsAndFilesReadAgain() throws Exception {
        Jar jar = new Jar();
        // A plain-text file must fail on every getMember call, not just the first. Then the same
        // Jar is reopened twice on real archives to show that open can follow a failure and
        // another open.
        jar.open(jar(null));
        for (int i = 0; i < 2; i++) {
            try {
                jar.getMember("a.txt");
                fail();
            } catch (IOException e) {
                // no archive, each time it is asked
            }
        }
        jar.open(jar("a.txt"));
        jar.getMember("a.txt").close();
        jar.open(jar("b.txt"));
        assertNotNull(jar.getMember("b.txt"));
        NativeFile file = new NativeFile();
        file.open(jar("c.txt"));
        InputStream in = new NativeInputStream(file);
        in.read();
        assertTrue(in.available() >= 0);
        // mark and reset are exercised only where the stream says it supports them.
        if (in.markSupported()) {
            in.mark(8);
            in.read();
            in.reset();
        }
        in.close();
    }
}
