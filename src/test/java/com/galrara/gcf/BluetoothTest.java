/*
 * Runs pairs of MIDlets in one suite under the test harness. A server opens a Bluetooth notifier,
 * serve waits until the runtime writes that service's file under the suite's device/bluetooth
 * directory, and then it asks the AMS to start the client. Each MIDlet prints what it observes,
 * and the tests assert on that output, so the printed strings are what ties job and test together.
 * The jobs extend ConnectorTest.Job, which prints any throwable and then "done" before destroying
 * the MIDlet.
 */
package com.galrara.gcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.midp.runtimeV2.Suite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

/**
 * Bluetooth connections between two MIDlets of a suite launched by Main, over the phone's
 * loopback: a server MIDlet's notifier, and a client MIDlet started once it listens.
 */
public class BluetoothTest {
    /**
     * Service UUID used by the server URLs; the client URLs address a channel or PSM number
     * instead.
     */
    static final String UUID = "102030405060708090A0B0C0D0E0F010";

    public static class SerialServer extends ConnectorTest.Job {
        void run() throws Exception {
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + UUID + ";name=Echo");
            // Blocks until the client MIDlet connects, which serve only starts after this notifier
            // is advertised.
            StreamConnection c = notifier.acceptAndOpen();
            DataInputStream in = c.openDataInputStream();
            DataOutputStream out = c.openDataOutputStream();
            out.writeUTF(in.readUTF().toUpperCase());
            // Once the client has closed, read returns -1, the end of stream the test expects.
            System.out.println("server read " + in.read());
            c.close();
            notifier.close();
            try {
                // Called again after close to show that the notifier refuses; the printed
                // exception class is checked by name.
                notifier.acceptAndOpen();
            } catch (IOException e) {
                System.out.println("closed notifier " + e.getClass().getName());
            }
        }
    }

    public static class SerialClient extends ConnectorTest.Job {
        void run() throws Exception {
            // Reaches the server on channel 1 of the given device address; serve starts this
            // client only after the "rfcomm-1" service file appears.
            StreamConnection c = (StreamConnection) Connector.open("btspp://0123456789AB:1;authenticate=false");
            DataOutputStream out = c.openDataOutputStream();
            out.writeUTF("hello");
            DataInputStream in = c.openDataInputStream();
            System.out.println("echo " + in.readUTF());
            c.close();
            out.close();
            in.close();
        }
    }

    /**
     * A notifier and a client exchange data through streams; the client's close ends the
     * server's stream; acceptAndOpen after close is refused.
     */
    @Test
    public void serialPortStreamsConnectANotifierAndAClient() throws Exception {
        String output = serve(SerialServer.class, SerialClient.class, "rfcomm-1");
        assertTrue(output, output.contains("echo HELLO\n"));
        assertTrue(output, output.contains("server read -1\n"));
        assertTrue(output, output.contains("closed notifier java.io.IOException\n"));
    }

    public static class PacketServer extends ConnectorTest.Job {
        void run() throws Exception {
            L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + UUID + ";ReceiveMTU=512;TransmitMTU=256");
            L2CAPConnection c = notifier.acceptAndOpen();
            byte[] packet = new byte[1024];
            // The client's 1000-byte packet is cut to 512, the smaller of its TransmitMTU and this
            // ReceiveMTU. The 2-byte packet then arrives whole, leaving 'a' in packet[0].
            System.out.println("server MTUs " + c.getReceiveMTU() + " " + c.getTransmitMTU()
                + " received " + c.receive(packet) + " " + c.receive(packet) + " " + (char) packet[0]);
            c.send(new byte[300]);
            c.send(new byte[] {'z'});
            // Blocks until the client's last one-byte packet arrives, so the notifier closes only
            // after that send.
            c.receive(packet);
            notifier.close();
        }
    }

    public static class PacketClient extends ConnectorTest.Job {
        void run() throws Exception {
            L2CAPConnection c = (L2CAPConnection) Connector.open("btl2cap://0123456789AB:1001");
            // The test expects MTUs 672 and 512 and ready false, since nothing has been sent to
            // the client yet.
            System.out.println("client MTUs " + c.getReceiveMTU() + " " + c.getTransmitMTU() + " ready " + c.ready());
            c.send(new byte[1000]);
            c.send(new byte[] {'a', 'b'});
            // Polls every 20 ms until the server's first packet is waiting.
            while (!c.ready()) {
                Thread.sleep(20);
            }
            byte[] packet = new byte[100];
            // The 300-byte packet is cut first to the server's TransmitMTU of 256 and then to this
            // 100-byte buffer, so receive returns 100; the next receive gets the 1-byte 'z'
            // packet.
            System.out.println("client received " + c.receive(packet) + " " + c.receive(packet) + " " + (char) packet[0]);
            c.send(new byte[1]);
            c.close();
        }
    }

    /**
     * Whole packets, cut to the smaller of the sender's TransmitMTU and the receiver's
     * ReceiveMTU, and to the receiver's buffer; ready once a packet waits.
     */
    @Test
    public void l2capSendsWholePacketsWithinTheMTUs() throws Exception {
        String output = serve(PacketServer.class, PacketClient.class, "l2cap-1001");
        assertTrue(output, output.contains("client MTUs 672 512 ready false\n"));
        assertTrue(output, output.contains("server MTUs 512 256 received 512 2 a\n"));
        assertTrue(output, output.contains("client received 100 1 z\n"));
    }

    public static class PoweredOff extends ConnectorTest.Job {
        void run() throws Exception {
            try {
                Connector.open("btspp://localhost:" + UUID);
            } catch (IOException e) {
                System.out.println("refused " + e.getClass().getName());
            }
        }
    }

    /**
     * With Bluetooth off and the user refusing to turn it on, no connection opens.
     */
    @Test
    public void bluetoothOffRefusesConnections() throws Exception {
        // Bluetooth starts off and the power prompt answers denied, so open must fail with
        // BluetoothStateException.
        Suite.Run run = new Suite("Off").midlet(PoweredOff.class).classes(ConnectorTest.Job.class)
            .setting("bluetooth.power", "off").setting("prompt.bluetooth.power", "denied").start(PoweredOff.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("refused javax.bluetooth.BluetoothStateException\n"));
    }

    /**
     * Starts aServer, then aClient once the server's notifier offers aService; aClasses go in
     * the suite too.
     *
     * @return the output once both have ended
     */
    static String serve(Class<?> aServer, Class<?> aClient, String aService, Class<?>... aClasses) throws Exception {
        Suite suite = new Suite(aServer.getSimpleName()).midlet(aServer).midlet(aClient).classes(ConnectorTest.Job.class)
            .classes(aClasses);
        Suite.Run run = suite.start(aServer);
        File service = new File(suite.getDir(), "device/bluetooth/" + aService);
        // Polls up to 300 times at 50 ms, about 15 s, until the service file has content; if it
        // never does, the client is started anyway and the output checks fail.
        for (int i = 0; i < 300 && service.length() == 0; i++) {
            Thread.sleep(50);
        }
        // Sends an AMS command to the running suite to launch the client MIDlet.
        run.send("AMS.StartApp -app " + aClient.getName());
        // The run must end with exit code 0 before its output is returned.
        assertEquals(0, run.exitCode());
        return run.output();
    }
}
