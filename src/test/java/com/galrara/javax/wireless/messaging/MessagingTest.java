/*
 * Runs MIDlets whose run methods exercise SMS, cell broadcast and MMS connections, and prints one
 * line per step. Each test builds a suite with the phone's number and any extra settings, starts
 * one job, waits for its closing "done" line and requires exit code 0. It then searches the
 * printed output and, where sending is involved, the device outbox file.
 */
package com.galrara.javax.wireless.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

import com.galrara.j2me.midp.runtimeV2.Suite;

/**
 * SMS, CBS and MMS from MIDlets that the runtime runs, over the phone's radio stand-in, whose
 * own number is OWN.
 */
public class MessagingTest {
    private static final String OWN = "+15550100";

    /**
     * Runs its steps, printing what they give, then ends.
     */
    public abstract static class Job extends MIDlet {
        interface Step {
            Object run() throws Exception;
        }

        /**
         * Any Throwable from run is printed to standard output, so "done" always follows and the
         * waiting test ends with the trace in its output.
         */
        protected void startApp() {
            try {
                run();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            System.out.println("done");
            notifyDestroyed();
        }

        abstract void run() throws Exception;

        /**
         * Prints "<name> <result>" or "<name> <exception class>".
         */
        static void step(String aName, Step aStep) {
            String result;
            try {
                result = String.valueOf(aStep.run());
            } catch (Exception e) {
                result = e.getClass().getSimpleName();
            }
            System.out.println(aName + " " + result);
        }

        static MessageConnection open(String aURL) throws Exception {
            return (MessageConnection) Connector.open(aURL);
        }

        static TextMessage text(MessageConnection aConnection, String aText) {
            // The cast relies on the connection returning a TextMessage for the TEXT_MESSAGE type.
            TextMessage message = (TextMessage) aConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(aText);
            return message;
        }

        static String repeat(char aChar, int aCount) {
            char[] chars = new char[aCount];
            Arrays.fill(chars, aChar);
            return new String(chars);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    public static class Send extends Job {
        void run() throws Exception {
            // Opening with a number and port gives a client connection aimed at that port.
            MessageConnection client = open("sms://+15550199:5000");
            client.send(text(client, "hello"));
            BinaryMessage binary = (BinaryMessage) client.newMessage(MessageConnection.BINARY_MESSAGE);
            // The payload appears hex-encoded as 0102ff in the outbox.
            binary.setPayloadData(new byte[] {1, 2, (byte) 0xff});
            client.send(binary);
            // The test expects 1, 3 and 2 segments for "hi", 300 ASCII letters and 70 Cyrillic
            // letters.
            step("segments", () -> client.numberOfSegments(text(client, "hi")) + " "
                + client.numberOfSegments(text(client, repeat('a', 300))) + " "
                + client.numberOfSegments(text(client, repeat('\u0416', 70))));
            // A 500-letter text is expected to be refused with IllegalArgumentException, so it
            // never reaches the outbox.
            step("too big", () -> {
                client.send(text(client, repeat('a', 500)));
                return "sent";
            });
        }
    }

    public static class Receive extends Job {
        void run() throws Exception {
            // Opening with no host gives a server connection on port 5000. The client below sends
            // to the phone's own number, so its messages come back to this server.
            MessageConnection server = open("sms://:5000");
            MessageConnection client = open("sms://" + OWN + ":5000");
            client.send(text(client, "ping"));
            TextMessage got = (TextMessage) server.receive();
            System.out.println("received " + got.getPayloadText() + " from " + got.getAddress()
                + (got.getTimestamp() != null ? " stamped" : ""));
            // A message with no payload set is expected to arrive with an empty text, printed as
            // "[]".
            client.send(client.newMessage(MessageConnection.TEXT_MESSAGE));
            step("empty", () -> "[" + ((TextMessage) server.receive()).getPayloadText() + "]");
            final Object heard = new Object();
            // The monitor is taken before the listener is set and the message sent. The listener's
            // notify then waits until wait releases the monitor, so the wake-up cannot come before
            // wait and be lost.
            synchronized (heard) {
                server.setMessageListener(connection -> {
                    step("listener", () -> ((BinaryMessage) connection.receive()).getPayloadData().length);
                    synchronized (heard) {
                        heard.notify();
                    }
                });
                BinaryMessage binary = (BinaryMessage) client.newMessage(MessageConnection.BINARY_MESSAGE);
                binary.setPayloadData(new byte[4]);
                client.send(binary);
                // The 10-second timeout keeps the job from hanging if no message arrives.
                heard.wait(10000);
            }
            // A second server on a port already taken is expected to throw IOException.
            step("second server", () -> open("sms://:5000"));
        }
    }

    public static class Broadcast extends Job {
        void run() throws Exception {
            MessageConnection cbs = open("cbs://:50");
            // The message read here is the one the test wrote into the inbox folder for port 50
            // before starting.
            step("cbs", () -> ((TextMessage) cbs.receive()).getPayloadText());
            step("cbs send", () -> {
                // Cell broadcast is receive-only; sending is expected to throw IOException.
                cbs.send(text(cbs, "back"));
                return "sent";
            });
            // Opening a cbs URL for writing is expected to be refused with
            // IllegalArgumentException.
            step("cbs write", () -> Connector.open("cbs://:51", Connector.WRITE));
        }
    }

    public static class Multimedia extends Job {
        void run() throws Exception {
            // Here the port is an application id rather than a number, used by both server and
            // client.
            MessageConnection server = open("mms://:com.example.app");
            MessageConnection client = open("mms://" + OWN + ":com.example.app");
            MultipartMessage mms = (MultipartMessage) client.newMessage(MessageConnection.MULTIPART_MESSAGE);
            mms.addAddress("cc", "mms://+15550111");
            mms.addAddress("bcc", "mms://someone@example.com");
            mms.setSubject("Holiday");
            mms.setHeader("X-Mms-Priority", "high");
            // The start content id names the first part added below.
            mms.setStartContentId("text");
            mms.addMessagePart(new MessagePart("Hi".getBytes("UTF-8"), "text/plain", "text", null, "UTF-8"));
            mms.addMessagePart(new MessagePart(new byte[300], "image/png", "image", "photo.png", null));
            step("too large", () -> {
                // With the mms.size setting of 1000, the 2- and 300-byte parts already added leave
                // too little room for 800 bytes. SizeExceededException is expected, and the
                // message keeps its two parts.
                mms.addMessagePart(new MessagePart(new byte[800], "image/png", "big", null, null));
                return "added";
            });
            client.send(mms);
            MultipartMessage got = (MultipartMessage) server.receive();
            // The "to" address is the client's own URL, including the application id. The header
            // is read back under a lower-case name, and the test expects "high".
            System.out.println("mms " + got.getSubject() + " from " + got.getAddress() + " to "
                + got.getAddresses("to")[0] + " cc " + got.getAddresses("cc")[0] + " bcc "
                + got.getAddresses("bcc")[0] + " " + got.getHeader("x-mms-priority") + " start "
                + got.getStartContentId() + (got.getTimestamp() != null ? " stamped" : ""));
            for (MessagePart part : got.getMessageParts()) {
                System.out.println("part " + part.getContentID() + " " + part.getMIMEType() + " "
                    + part.getLength() + " " + part.getContentLocation() + " " + part.getEncoding());
            }
        }
    }

    /**
     * The test denies the SMS send and MMS receive prompts. Both connections still open, and the
     * refusal comes as SecurityException on send and receive.
     */
    public static class Denied extends Job {
        void run() throws Exception {
            MessageConnection sms = open("sms://" + OWN + ":5000");
            step("sms send", () -> {
                sms.send(text(sms, "secret"));
                return "sent";
            });
            MessageConnection mms = open("mms://:com.example.app");
            step("mms receive", () -> mms.receive());
        }
    }

    public static class Errors extends Job {
        void run() throws Exception {
            // A client URL opened in READ mode is expected to be refused.
            step("read client", () -> Connector.open("sms://+15550199:5000", Connector.READ));
            MessageConnection client = open("sms://+15550199:5000");
            step("no host", () -> {
                // Each bad address given to newMessage is expected to fail only when send is
                // called, each with IllegalArgumentException.
                client.send(client.newMessage(MessageConnection.TEXT_MESSAGE, "sms://:5000"));
                return "sent";
            });
            step("port", () -> {
                client.send(client.newMessage(MessageConnection.TEXT_MESSAGE, "sms://+15550199:70000"));
                return "sent";
            });
            step("bad address", () -> open("sms://bad-address"));
            step("bad address send", () -> {
                client.send(client.newMessage(MessageConnection.TEXT_MESSAGE, "sms://bad"));
                return "sent";
            });
            step("mms address", () -> ((MultipartMessage) open("mms://+15550199")
                .newMessage(MessageConnection.MULTIPART_MESSAGE)).addAddress("to", "mms:/+15550199"));
            client.close();
            step("closed", () -> {
                client.send(text(client, "late"));
                return "sent";
            });
            // After close, send throws IOException, but numberOfSegments is expected to return 0
            // rather than throw.
            step("closed segments", () -> client.numberOfSegments(text(client, "late")));
        }
    }

    /**
     * aSettings holds alternating name and value pairs; an odd count runs past the array end.
     */
    private static Suite suite(Class<?> aJob, String... aSettings) throws Exception {
        Suite suite = new Suite("Messaging").midlet(aJob).classes(Job.class).setting("msisdn", OWN);
        for (int i = 0; i < aSettings.length; i += 2) {
            suite.setting(aSettings[i], aSettings[i + 1]);
        }
        return suite;
    }

    /**
     * Runs the job's MIDlet and returns what it printed.
     */
    private static String run(Suite aSuite, Class<?> aJob) throws Exception {
        Suite.Run run = aSuite.start(aJob);
        // Waits for the "done" line that every job prints last.
        run.waitFor("done");
        // The output is the assertion message, so a failure shows what the job printed.
        assertEquals(run.output(), 0, run.exitCode());
        return run.output();
    }

    private static String outbox(Suite aSuite) throws Exception {
        File outbox = new File(aSuite.getDir(), "device/messages/outbox");
        // A missing outbox file counts as empty, which covers jobs that sent nothing.
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void sendsTextAndBinarySMSCountingSegments() throws Exception {
        Suite suite = suite(Send.class);
        String output = run(suite, Send.class);
        assertTrue(output, output.contains("segments 1 3 2"));
        assertTrue(output, output.contains("too big IllegalArgumentException"));
        // Each outbox line holds the address, the kind, the segment count and the payload. The
        // oversized text is absent.
        assertEquals("sms://+15550199:5000 text 1 hello\nsms://+15550199:5000 binary 1 0102ff\n", outbox(suite));
    }

    @Test
    public void receivesSMSAndTellsTheListener() throws Exception {
        String output = run(suite(Receive.class), Receive.class);
        // The sender is reported as the phone's own number, and the message carries a timestamp.
        assertTrue(output, output.contains("received ping from sms://" + OWN + " stamped"));
        assertTrue(output, output.contains("empty []"));
        assertTrue(output, output.contains("listener 4"));
        assertTrue(output, output.contains("second server IOException"));
    }

    @Test
    public void receivesInjectedCellBroadcastOnly() throws Exception {
        Suite suite = suite(Broadcast.class);
        // Writes the broadcast into the device inbox before the run, so the job's receive finds
        // it.
        File inbox = new File(suite.getDir(), "device/messages/inbox/cbs/50");
        inbox.mkdirs();
        Files.write(new File(inbox, "1.txt").toPath(), "storm warning".getBytes(StandardCharsets.UTF_8));
        String output = run(suite, Broadcast.class);
        assertTrue(output, output.contains("cbs storm warning"));
        assertTrue(output, output.contains("cbs send IOException"));
        assertTrue(output, output.contains("cbs write IllegalArgumentException"));
    }

    @Test
    public void sendsAndReceivesMultipartMessages() throws Exception {
        // The mms.size setting caps a multipart message at 1000 bytes.
        Suite suite = suite(Multimedia.class, "mms.size", "1000");
        String output = run(suite, Multimedia.class);
        assertTrue(output, output.contains("too large SizeExceededException"));
        assertTrue(output, output.contains("mms Holiday from mms://" + OWN + " to mms://" + OWN
            + ":com.example.app cc mms://+15550111 bcc mms://someone@example.com high start text stamped"));
        // The text part has 2 bytes, no content location and UTF-8 encoding; the image part has a
        // location but no encoding.
        assertTrue(output, output.contains("part text text/plain 2 null UTF-8"));
        assertTrue(output, output.contains("part image image/png 300 photo.png null"));
        assertTrue(outbox(suite), outbox(suite).startsWith("mms://" + OWN + ":com.example.app multipart "));
    }

    @Test
    public void deniedMessagingIsRefused() throws Exception {
        Suite suite = suite(Denied.class, "prompt.javax.wireless.messaging.sms.send", "denied",
            "prompt.javax.wireless.messaging.mms.receive", "denied");
        String output = run(suite, Denied.class);
        assertTrue(output, output.contains("sms send SecurityException"));
        assertTrue(output, output.contains("mms receive SecurityException"));
        // The refused send must leave no trace in the outbox.
        assertFalse(outbox(suite), outbox(suite).contains("secret"));
    }

    @Test
    public void badUseIsRefused() throws Exception {
        String output = run(suite(Errors.class), Errors.class);
        assertTrue(output, output.contains("read client IllegalArgumentException"));
        assertTrue(output, output.contains("no host IllegalArgumentException"));
        assertTrue(output, output.contains("port IllegalArgumentException"));
        assertTrue(output, output.contains("bad address IllegalArgumentException"));
        assertTrue(output, output.contains("bad address send IllegalArgumentException"));
        assertTrue(output, output.contains("mms address IllegalArgumentException"));
        assertTrue(output, output.contains("closed IOException"));
        assertTrue(output, output.contains("closed segments 0"));
    }
}
