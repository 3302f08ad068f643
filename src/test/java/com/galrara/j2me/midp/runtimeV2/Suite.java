/*
 * Builds a MIDlet suite from compiled test classes in a temporary folder and starts Main on it in
 * a child JVM. The builder methods only fill maps and lists. Each start or launch writes suite.jar
 * and suite.jad afresh, so everything set before a launch applies to it. Settings accumulate
 * across calls. A Run wraps the child process: a reader thread collects its merged output, waitFor
 * and exitCode block on it for at most TIMEOUT, and send writes mails to its standard input. Runs
 * from one Suite share its folder, and with it the device state they leave behind.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A MIDlet suite made by a test from its own classes, and the runtime started on it by Main in
 * a child JVM, as the README starts it, with the device stand-ins' settings of the test.
 */
public final class Suite {
    /**
     * Paths such as target/test-classes are resolved against the working directory, so tests must
     * run from the project folder.
     */
    private static final File BASE = new File(System.getProperty("user.dir"));
    /**
     * 30 seconds, the bound for both waitFor and exitCode.
     */
    private static final long TIMEOUT = 30000;

    private final Map<String, String> iJad = new LinkedHashMap<String, String>();
    private final Map<String, String> iManifest = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> iResources = new LinkedHashMap<String, byte[]>();
    /**
     * Names of resources written uncompressed; all others are deflated.
     */
    private final List<String> iStored = new ArrayList<String>();
    private final List<String> iSettings = new ArrayList<String>();
    private final File iDir;
    /**
     * Count of MIDlets added so far, which numbers the MIDlet-n keys.
     */
    private int iMIDlets;

    public Suite(String aName) throws IOException {
        iDir = Files.createTempDirectory("suite").toFile();
        iDir.deleteOnExit();
        // Map puts replace, so a later manifest call with one of these keys overrides the default.
        manifest("MIDlet-Name", aName);
        manifest("MIDlet-Vendor", "Tests");
        manifest("MIDlet-Version", "1.0");
    }

    /**
     * Adds the class as the next MIDlet-n, its classes to the JAR.
     */
    public Suite midlet(Class<?> aClass) throws IOException {
        // The pre-increment makes the first MIDlet MIDlet-1. The value is name, empty icon and
        // class, for example "Reader, , com.galrara.j2me.midp.runtimeV2.LaunchTest$Reader".
        manifest("MIDlet-" + ++iMIDlets, aClass.getSimpleName() + ", , " + aClass.getName());
        return classes(aClass);
    }

    /**
     * Adds the classes, with their nested and anonymous classes, to the JAR.
     */
    public Suite classes(Class<?>... aClasses) throws IOException {
        for (Class<?> c : aClasses) {
            String path = c.getName().replace('.', '/');
            File file = new File(BASE, "target/test-classes/" + path + ".class");
            // For LaunchTest$Reader the prefix is "LaunchTest$Reader$", which picks up its
            // anonymous and nested classes but not the other members of LaunchTest.
            final String prefix = file.getName().replace(".class", "$");
            resource(path + ".class", Files.readAllBytes(file.toPath()), true);
            for (File inner : file.getParentFile().listFiles()) {
                if (inner.getName().startsWith(prefix)) {
                    // Keeps the package folder of the outer class and adds the inner file's name.
                    resource(path.substring(0, path.lastIndexOf('/') + 1) + inner.getName(),
                        Files.readAllBytes(inner.toPath()), true);
                }
            }
        }
        return this;
    }

    public Suite manifest(String aKey, String aValue) {
        iManifest.put(aKey, aValue);
        return this;
    }

    public Suite jad(String aKey, String aValue) {
        iJad.put(aKey, aValue);
        return this;
    }

    public Suite resource(String aName, byte[] aBytes, boolean aDeflated) {
        iResources.put(aName, aBytes);
        if (!aDeflated) {
            iStored.add(aName);
        }
        return this;
    }

    /**
     * A setting of the device stand-ins, "device.<key>".
     */
    public Suite setting(String aKey, String aValue) {
        // Stored as a ready-made JVM option for the child, for example -Ddevice.autolaunch=denied.
        iSettings.add("-Ddevice." + aKey + "=" + aValue);
        return this;
    }

    public File getDir() {
        return iDir;
    }

    /**
     * Starts the runtime as the phone's system AMS does, on MIDlet aClass.
     */
    public Run start(Class<?> aClass, String... aArgs) throws IOException {
        List<String> args = new ArrayList<String>();
        // The ids of suite 1 and MIDlet 1, as the phone's AMS gives them.
        args.add("-msid");
        args.add("1");
        args.add("-msin");
        args.add("1");
        args.add("-app");
        args.add(aClass.getName());
        for (String arg : aArgs) {
            args.add(arg);
        }
        return launch(args.toArray(new String[0]));
    }

    /**
     * Starts the runtime with the suite's JAD, JAR and home, then aArgs.
     */
    public Run launch(String... aArgs) throws IOException {
        // Rewritten on each launch, so later changes to the builder show up in later runs.
        File jar = new File(iDir, "suite.jar");
        File jad = new File(iDir, "suite.jad");
        File home = new File(iDir, "home");
        home.mkdirs();
        writeJar(jar);
        try (Writer out = new java.io.OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : iJad.entrySet()) {
                // One "key: value" line per entry, in insertion order.
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-javaagent:" + new File(BASE, "target/vm-agent.jar"));
        // The device folder lies inside the suite folder, where PushTest puts its SMS inbox and
        // RMSTest its stores.
        command.add("-Ddevice.root=" + new File(iDir, "device"));
        command.addAll(iSettings);
        command.add("-cp");
        // Runtime classes, every JAR in target/lib and the suite JAR, joined with the platform's
        // path separator.
        command.add(new File(BASE, "target/classes") + File.pathSeparator
            + new File(BASE, "target/lib") + "/*" + File.pathSeparator + jar);
        command.add(Main.class.getName());
        command.add("-jad");
        command.add(jad.getPath());
        command.add("-jar");
        command.add(jar.getPath());
        command.add("-path");
        command.add(home.getPath());
        for (String arg : aArgs) {
            command.add(arg);
        }
        // Standard error is merged into standard output, so Run sees both in one stream.
        return new Run(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    private void writeJar(File aJar) throws IOException {
        // Manifest-Version comes first, ahead of the suite attributes.
        StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n");
        for (Map.Entry<String, String> e : iManifest.entrySet()) {
            manifest.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(aJar))) {
            // The manifest is the first entry of the JAR.
            put(zip, "META-INF/MANIFEST.MF", manifest.toString().getBytes(StandardCharsets.UTF_8), true);
            for (Map.Entry<String, byte[]> e : iResources.entrySet()) {
                put(zip, e.getKey(), e.getValue(), !iStored.contains(e.getKey()));
            }
        }
    }

    private static void put(ZipOutputStream aZip, String aName, byte[] aBytes, boolean aDeflated)
            throws IOException {
        ZipEntry entry = new ZipEntry(aName);
        // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, so both
        // are computed here. Deflated entries get them while being written.
        if (!aDeflated) {
            CRC32 crc = new CRC32();
            crc.update(aBytes);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(aBytes.length);
            entry.setCrc(crc.getValue());
        }
        aZip.putNextEntry(entry);
        aZip.write(aBytes);
        aZip.closeEntry();
    }

    /**
     * A runtime started on the suite: its output (standard output and error together) and its
     * standard input, on which the phone's system AMS stand-in takes the phone's mails.
     */
    public static final class Run {
        private final Process iProcess;
        private final ByteArrayOutputStream iOutput = new ByteArrayOutputStream();
        private final Thread iReader;

        Run(Process aProcess) {
            iProcess = aProcess;
            // Drains the child's output continuously so the child does not block on a full pipe.
            // notifyAll wakes any waitFor after each chunk.
            iReader = new Thread() {
                public void run() {
                    byte[] buffer = new byte[4096];
                    try (InputStream in = iProcess.getInputStream()) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            synchronized (iOutput) {
                                iOutput.write(buffer, 0, n);
                                iOutput.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                        // The process ended.
                    }
                }
            };
            // A daemon thread, so it cannot keep the test JVM alive.
            iReader.setDaemon(true);
            iReader.start();
        }

        public String output() {
            synchronized (iOutput) {
                return new String(iOutput.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /**
         * Waits until the output holds aText.
         */
        public String waitFor(String aText) throws InterruptedException {
            // Deadline for the whole wait. wait(left) can return early, so the loop checks the
            // text and the time again.
            long end = System.currentTimeMillis() + TIMEOUT;
            synchronized (iOutput) {
                while (!output().contains(aText)) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        // The child is killed before fail throws, so it does not outlive the test.
                        iProcess.destroyForcibly();
                        fail("No \"" + aText + "\" in:\n" + output());
                    }
                    iOutput.wait(left);
                }
            }
            return output();
        }

        /**
         * Sends one of the phone's mails, "subject body".
         */
        public void send(String aMail) throws IOException {
            // The child's standard input, where the phone's AMS reads one mail per line.
            OutputStream in = iProcess.getOutputStream();
            in.write((aMail + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        /**
         * Waits for the runtime to end.
         *
         * @return its exit code
         */
        public int exitCode() throws InterruptedException {
            if (!iProcess.waitFor(TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                iProcess.destroyForcibly();
                fail("The runtime did not end:\n" + output());
            }
            // Joined so that all output, up to the end of the stream, is collected before the exit
            // code is returned.
            iReader.join(TIMEOUT);
            return iProcess.exitValue();
        }
    }
}
