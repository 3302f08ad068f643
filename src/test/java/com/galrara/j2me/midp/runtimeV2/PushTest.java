/*
 * Tests the push registry of a suite run by Main. Registrar does the registry calls of one job,
 * named by the -D property test.job. It prints each result, then "Registrar ready", so the test
 * knows when to mail AMS.ShutdownApp on the runtime's standard input. Pushed is the MIDlet that
 * alarms, connections and SMS start; it reads each connection that has input waiting. suite()
 * declares two static push entries in the JAD. freePort picks loopback ports for dynamic entries,
 * and send retries until the runtime listens. Runs started from the same Suite share its
 * directory, so dynamic entries from one run are seen by later ones.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

/**
 * The push registry of a suite launched by Main, through the MIDlets' PushRegistry, and the
 * phone's push registry that answers it and starts MIDlets.
 */
public class PushTest {
    /**
     * Runs the registry calls of the job that the runtime property test.job names and prints
     * each result; stays until it is shut down.
     */
    public static class Registrar extends MIDlet {
        protected void startApp() {
            // Both values come from -D arguments placed after the runtime's own arguments by start
            // or launch.
            String job = com.galrara.j2me.System.getProperty("test.job");
            String datagram = "datagram://:" + com.galrara.j2me.System.getProperty("test.port");
            String pushed = Pushed.class.getName();
            if ("list".equals(job)) {
                // Sorted so the printed list has the fixed order that staticEntriesAreListed
                // matches.
                String[] all = PushRegistry.listConnections(false);
                Arrays.sort(all);
                // Expected: both static entries, none with input waiting, Pushed for socket 5001,
                // the filter *.1 for datagram 5002, and null for socket 5003, which has no entry.
                System.out.println("all " + Arrays.asList(all) + " available " + PushRegistry.listConnections(true).length
                    + " " + PushRegistry.getMIDlet("socket://:5001") + " " + PushRegistry.getFilter("datagram://:5002")
                    + " " + PushRegistry.getMIDlet("socket://:5003"));
            } else if ("register".equals(job)) {
                // Only this first registration succeeds. Each later call prints the exception's
                // simple name, in the order registrationsFollowTheRules matches.
                register(datagram, pushed, "*");
                System.out.println("entry " + PushRegistry.getMIDlet(datagram) + " " + PushRegistry.getFilter(datagram));
                // 1.x is expected to be rejected as a filter, while *, +358* and a plain address
                // pass.
                register("datagram://:1", pushed, "1.x");
                // Same URI a second time: expected IOException.
                register(datagram, pushed, "*");
                // String is no MIDlet of the suite: expected ClassNotFoundException.
                register("datagram://:2", String.class.getName(), "*");
                register("file:///C:/data", pushed, "*");
                register("comm:0", pushed, "*");
                register("http://x/", pushed, "*");
                // The socket entry is refused only because that test denies serversocket to
                // untrusted suites through a setting.
                register("socket://:3", pushed, "*");
                register("sms://:5000", pushed, "+358*");
                // 12a is expected to be rejected as an SMS sender filter, unlike +358*.
                register("sms://:5001", pushed, "12a");
                register("cbs://:50", pushed, "*");
            } else if ("unregister".equals(job)) {
                register(datagram, pushed, "*");
                // Expected "true null": the dynamic entry is removed and no longer found.
                System.out.println("unregister " + PushRegistry.unregisterConnection(datagram) + " " + PushRegistry.getMIDlet(datagram));
                // Registered again so the entry still exists when the foreign job runs as another
                // suite on the same port.
                register(datagram, pushed, "*");
                // A static JAD entry is expected to stay, so this prints false.
                System.out.println("static " + PushRegistry.unregisterConnection("socket://:5001"));
                notifyDestroyed();
            } else if ("foreign".equals(job)) {
                // A URI with no entry gives false; the entry that suite 1 left on the test port
                // gives SecurityException.
                System.out.println("nobody's " + PushRegistry.unregisterConnection("datagram://:4"));
                try {
                    PushRegistry.unregisterConnection(datagram);
                } catch (SecurityException e) {
                    System.out.println("another suite's refused");
                }
                notifyDestroyed();
            } else if ("alarm".equals(job)) {
                try {
                    // The alarm for Registrar itself comes while it runs, and the test expects no
                    // new start from it.
                    PushRegistry.registerAlarm(getClass().getName(), System.currentTimeMillis() + 1000);
                    long later = System.currentTimeMillis() + 60000;
                    // No earlier alarm is set for Pushed, so the test expects 0 here.
                    long first = PushRegistry.registerAlarm(pushed, later);
                    // Registering again replaces the alarm set for later, and the earlier time is
                    // returned, so this prints true. The new alarm, 1.5 s ahead, is the one that
                    // starts Pushed.
                    System.out.println("alarm " + first + " " + (PushRegistry.registerAlarm(pushed, System.currentTimeMillis() + 1500) == later));
                } catch (Exception e) {
                    System.out.println(e);
                }
            } else if ("connection".equals(job)) {
                // Registrar stays running after this; the test then connects to the port to make
                // the phone start Pushed.
                register("socket://:" + com.galrara.j2me.System.getProperty("test.port"), pushed, "*");
            } else if ("later".equals(job)) {
                // Runs in a later start of the same suite. The expected output "later true Pushed
                // true" shows that the earlier dynamic entry was kept and is then removed.
                String socket = "socket://:" + com.galrara.j2me.System.getProperty("test.port");
                System.out.println("later " + Arrays.asList(PushRegistry.listConnections(false)).contains(socket)
                    + " " + PushRegistry.getMIDlet(socket) + " " + PushRegistry.unregisterConnection(socket));
            }
            // Printed for every job, including those that already called notifyDestroyed, because
            // the tests wait on this line.
            System.out.println("Registrar ready");
        }

        /**
         * Prints one line per call, either "registered" or the exception's simple name, so that
         * the sequence can be matched as text.
         */
        private void register(String aURI, String aClassName, String aFilter) {
            try {
                PushRegistry.registerConnection(aURI, aClassName, aFilter);
                System.out.println(aURI + " registered");
            } catch (Exception e) {
                System.out.println(aURI + " " + e.getClass().getSimpleName());
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    /**
     * The MIDlet that the phone starts: it reads the connections and SMS whose input waits,
     * closes them, then ends.
     */
    public static class Pushed extends MIDlet {
        protected void startApp() {
            // Only entries whose input waits are listed. An alarm start therefore prints [] and a
            // connection start prints the socket URI.
            String[] available = PushRegistry.listConnections(true);
            System.out.println("Pushed started " + Arrays.asList(available));
            for (String uri : available) {
                try {
                    Connection connection = Connector.open(uri);
                    // SMS entries open as a MessageConnection and socket entries as a
                    // StreamConnectionNotifier. readUTF matches the writeUTF in send.
                    String text = connection instanceof MessageConnection
                        ? ((TextMessage) ((MessageConnection) connection).receive()).getPayloadText()
                        : new DataInputStream(((StreamConnectionNotifier) connection).acceptAndOpen().openInputStream()).readUTF();
                    connection.close();
                    System.out.println("read " + text);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    private static Suite suite() throws Exception {
        // Each MIDlet-Push-n value is "URI, MIDlet class, allowed sender".
        return new Suite("Push").midlet(Registrar.class).midlet(Pushed.class)
            .jad("MIDlet-Push-1", "socket://:5001, " + Pushed.class.getName() + ", *")
            .jad("MIDlet-Push-2", "datagram://:5002, " + Pushed.class.getName() + ", *.1");
    }

    private static int freePort() throws Exception {
        // The socket is closed before the port number is returned, so the runtime can bind that
        // port.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Connects to the port on this machine, as soon as something listens there, and sends aText.
     */
    private static void send(int aPort, String aText) throws Exception {
        // Tries up to 101 times, 100 ms apart (about ten seconds), and then rethrows the last
        // ConnectException.
        for (int i = 0;; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), aPort)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF(aText);
                return;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The static entries are listed, none has input waiting, and their MIDlet and filter
     * are found by URI.
     */
    @Test
    public void staticEntriesAreListed() throws Exception {
        Suite.Run run = suite().start(Registrar.class, "-Dtest.job=list");
        run.waitFor("Registrar ready");
        // Registrar never ends by itself in the list job, so it is shut down through a mail.
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("all [datagram://:5002, socket://:5001] available 0 "
            + Pushed.class.getName() + " *.1 null"));
    }

    /**
     * Datagram, sms and cbs entries are registered; a bad filter, a second registration, a
     * class that is no MIDlet of the suite, file and comm URLs and a refused permission are not.
     */
    @Test
    public void registrationsFollowTheRules() throws Exception {
        int port = freePort();
        Suite.Run run = suite().setting("policy.untrusted.denied", "javax.microedition.io.Connector.serversocket")
            .start(Registrar.class, "-Dtest.job=register", "-Dtest.port=" + port);
        String output = run.waitFor("Registrar ready");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        String datagram = "datagram://:" + port;
        // Lines are joined with \n, so the whole sequence must appear in exactly this order.
        assertTrue(output, output.contains(datagram + " registered\nentry " + Pushed.class.getName() + " *\n"
            + "datagram://:1 IllegalArgumentException\n" + datagram + " IOException\n"
            + "datagram://:2 ClassNotFoundException\nfile:///C:/data ConnectionNotFoundException\n"
            + "comm:0 ConnectionNotFoundException\nhttp://x/ ConnectionNotFoundException\nsocket://:3 SecurityException\nsms://:5000 registered\n"
            + "sms://:5001 IllegalArgumentException\ncbs://:50 registered\n"));
    }

    /**
     * A dynamic entry is removed, a static one stays, and another suite may not remove
     * an entry of this one.
     */
    @Test
    public void unregisteringKeepsStaticAndForeignEntries() throws Exception {
        int port = freePort();
        Suite suite = suite();
        Suite.Run run = suite.start(Registrar.class, "-Dtest.job=unregister", "-Dtest.port=" + port);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("registered\nunregister true null\n"
            + "datagram://:" + port + " registered\nstatic false\n"));
        // Same suite files but suite id 2, so the datagram entry that suite 1 left on this port
        // belongs to another suite.
        Suite.Run other = suite.launch("-msid", "2", "-msin", "1", "-app", Registrar.class.getName(),
            "-Dtest.job=foreign", "-Dtest.port=" + port);
        assertEquals(0, other.exitCode());
        assertTrue(other.output(), other.output().contains("nobody's false\nanother suite's refused"));
    }

    /**
     * registerAlarm gives the time it replaces, and the phone starts the MIDlet when the
     * alarm comes, but not one that runs; an incoming connection starts it too, and it reads
     * what came.
     */
    @Test
    public void alarmsAndConnectionsStartTheMIDlet() throws Exception {
        Suite.Run run = suite().start(Registrar.class, "-Dtest.job=alarm");
        // Waits until the alarm has started Pushed with no connections waiting.
        run.waitFor("Pushed started []");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("alarm 0 true"));

        int port = freePort();
        run = suite().start(Registrar.class, "-Dtest.job=connection", "-Dtest.port=" + port);
        run.waitFor("Registrar ready");
        // send keeps retrying until the phone listens on the registered socket.
        send(port, "hello");
        run.waitFor("read hello");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("Pushed started [socket://:" + port + "]"));
    }

    /**
     * A MIDlet auto-started from the command line runs when its auto-launch is granted;
     * when it is denied, neither the command line nor the phone's mail starts it.
     */
    @Test
    public void autoStartNeedsTheAutoLaunchPermission() throws Exception {
        // -event alarm asks for an automatic start; auto-launch is not denied here.
        Suite.Run run = suite().start(Pushed.class, "-event", "alarm");
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("Pushed started"));

        // Becomes -Ddevice.autolaunch=denied for every run of this Suite.
        Suite denied = suite().setting("autolaunch", "denied");
        run = denied.start(Pushed.class, "-event", "connection");
        assertEquals(0, run.exitCode());
        assertFalse(run.output(), run.output().contains("Pushed started"));
        run = denied.start(Registrar.class);
        run.waitFor("Registrar ready");
        // The mail asks the running phone to auto-start Pushed; with auto-launch denied, it must
        // not start.
        run.send("AMS.AutoStartApp -app " + Pushed.class.getName() + " -event connection -uid 5");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        assertFalse(run.output(), run.output().contains("Pushed started"));
    }

    /**
     * A later run keeps the dynamic entries; the phone listens on the static ones, starts
     * the MIDlet only for a sender that the filter allows, listens again once the MIDlet ended,
     * and starts it for an SMS.
     */
    @Test
    public void laterRunsStaticEntriesFiltersAndSMS() throws Exception {
        int port = freePort();
        // Each port gets its own free-port lookup: one for a dynamic entry, and one each for the
        // allowing and the refusing static entry.
        int allowed = freePort();
        int refused = freePort();
        String pushed = ", " + Pushed.class.getName() + ", ";
        Suite suite = suite().jad("MIDlet-Push-3", "socket://:" + allowed + pushed + "*")
            .jad("MIDlet-Push-4", "socket://:" + refused + pushed + "10.0.0.1")
            .jad("MIDlet-Push-5", "sms://:5000" + pushed + "+358*");
        Suite.Run run = suite.start(Registrar.class, "-Dtest.job=connection", "-Dtest.port=" + port);
        run.waitFor("Registrar ready");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());

        run = suite.start(Registrar.class, "-Dtest.job=later", "-Dtest.port=" + port);
        // "true Pushed true": the entry from the first run is listed and mapped to Pushed, and
        // unregistering it succeeds.
        run.waitFor("later true " + Pushed.class.getName() + " true");
        send(refused, "refused");
        send(allowed, "hello");
        run.waitFor("read hello");
        // A second message on the same port checks that the phone listens again after Pushed
        // ended.
        send(allowed, "again");
        run.waitFor("read again");
        File inbox = new File(suite.getDir(), "device/messages/inbox/sms/5000");
        inbox.mkdirs();
        // Written outside the inbox and then moved in, so the file appears complete. The folder
        // 5000 is the SMS port, and the name +35840 is the sender, which the filter +358* allows.
        Files.move(Files.write(new File(suite.getDir(), "sms").toPath(), "sms".getBytes()), new File(inbox, "+35840.txt").toPath());
        run.waitFor("Pushed started [sms://:5000]\nread sms");
        run.send("AMS.ShutdownApp " + Registrar.class.getName());
        assertEquals(0, run.exitCode());
        assertFalse(run.output(), run.output().contains("read refused"));
    }
}
