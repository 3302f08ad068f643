/*
 * Stand-in phone: the phone's push registry. It answers the runtime's push mails
 * (M.RegisterPushConnection, M.UnregisterPushConnection, M.RegisterAlarm, MS.ConnectionExists)
 * from the registrations of every suite, which it keeps in the file "push" of the device root.
 * For the suite that runs, it listens on this machine's loopback on each socket and datagram URI
 * registered ("socket://:<port>", "datagram://:<port>") and sets each alarm. An incoming
 * connection or datagram, or an alarm that comes, sends the runtime
 * "AMS.AutoStartApp -app <class> -event connection|alarm", unless that MIDlet runs. The input
 * waits: when the MIDlet opens the URI, its connection gets the socket that the phone listened on.
 */
package device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class PushRegistry implements SystemAMS.Answerer {
    // Keys of the file: "connection.<URI>" and "alarm.<suite>.<class>", each with the value
    // "<suite> <class> <filter or time>".
    private static final String CONNECTION = "connection.";
    private static final String ALARM = "alarm.";

    private static final Map<String, Listener> sListeners = new HashMap<String, Listener>();
    private static final Map<String, TimerTask> sAlarms = new HashMap<String, TimerTask>();
    private static final Set<String> sRunning = new HashSet<String>();
    private static final Timer sTimer = new Timer("PushRegistry alarms", true);
    private static int sSuite;

    /**
     * The phone runs the suite: it listens on the suite's connections and sets its alarms.
     */
    public static synchronized void launched(int aSuite) {
        sSuite = aSuite;
        Properties registry = load();
        for (String key : registry.stringPropertyNames()) {
            String[] entry = registry.getProperty(key).split(" ", 3);
            if (Integer.parseInt(entry[0]) == aSuite) {
                if (key.startsWith(ALARM)) {
                    setAlarm(entry[1], Long.parseLong(entry[2]));
                } else {
                    try {
                        listen(entry[1], key.substring(CONNECTION.length()));
                    } catch (IOException e) {
                        System.err.println("PushRegistry: cannot listen on " + key.substring(CONNECTION.length()) + ": " + e);
                    }
                }
            }
        }
    }

    public boolean mail(Mail aMail) throws IOException {
        String subject = aMail.iSubject;
        int at = aMail.iTo.indexOf('@');
        String className = at == -1 ? null : aMail.iTo.substring(0, at);
        DataInputStream body = aMail.body();
        if ("A.Started".equals(subject) || "A.Stopped".equals(subject)) {
            synchronized (PushRegistry.class) {
                if ("A.Started".equals(subject)) {
                    sRunning.add(className);
                } else {
                    sRunning.remove(className);
                }
            }
            return false;
        } else if ("M.RegisterAlarm".equals(subject)) {
            long previous = registerAlarm(className, Long.reverseBytes(body.readLong()));
            SystemAMS.send(aMail.reply(ByteBuffer.allocate(8).putLong(previous).array(), false));
        } else if ("M.RegisterPushConnection".equals(subject)) {
            String uri = Mail.readServiceString(body);
            String error = register(className, uri, Mail.readServiceString(body));
            SystemAMS.send(aMail.reply(error != null ? error.getBytes("UTF-8") : null, error != null));
        } else if ("M.UnregisterPushConnection".equals(subject)) {
            SystemAMS.send(aMail.reply(null, !unregister(Mail.readServiceString(body))));
        } else if ("MS.ConnectionExists".equals(subject)) {
            // Only a connection of another suite exists for the asking suite.
            String[] entry = load().getProperty(CONNECTION + Mail.readServiceString(body), "-1").split(" ");
            int owner = Integer.parseInt(entry[0]);
            SystemAMS.send(aMail.reply(null, owner == -1 || owner == sSuite));
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return the time of the MIDlet's alarm that this one replaces, 0 if none; a time of 0
     *         only cancels it
     */
    private static synchronized long registerAlarm(String aClassName, long aTime) {
        Properties registry = load();
        String key = ALARM + sSuite + '.' + aClassName;
        String previous = registry.getProperty(key);
        TimerTask alarm = sAlarms.remove(aClassName);
        if (alarm != null) {
            alarm.cancel();
        }
        if (aTime != 0) {
            registry.setProperty(key, sSuite + " " + aClassName + " " + aTime);
            setAlarm(aClassName, aTime);
        } else {
            registry.remove(key);
        }
        save(registry);
        return previous != null ? Long.parseLong(previous.split(" ")[2]) : 0;
    }

    private static void setAlarm(final String aClassName, long aTime) {
        TimerTask alarm = new TimerTask() {
            public void run() {
                synchronized (PushRegistry.class) {
                    if (sAlarms.get(aClassName) != this) {
                        return;
                    }
                    sAlarms.remove(aClassName);
                    Properties registry = load();
                    registry.remove(ALARM + sSuite + '.' + aClassName);
                    save(registry);
                    announce(aClassName, "alarm");
                }
            }
        };
        sAlarms.put(aClassName, alarm);
        sTimer.schedule(alarm, new java.util.Date(aTime));
    }

    /**
     * @return null, or the error: the URI is another suite's, or the phone cannot listen on it
     */
    private static synchronized String register(String aClassName, String aURI, String aFilter) {
        Properties registry = load();
        String owner = registry.getProperty(CONNECTION + aURI);
        if (owner != null && Integer.parseInt(owner.split(" ")[0]) != sSuite) {
            return "InUse";
        }
        Listener listener = sListeners.get(aURI);
        if (listener != null) {
            listener.iClassName = aClassName;
        } else {
            try {
                listen(aClassName, aURI);
            } catch (IOException e) {
                return "InUse";
            }
        }
        registry.setProperty(CONNECTION + aURI, sSuite + " " + aClassName + " " + aFilter);
        save(registry);
        return null;
    }

    private static synchronized boolean unregister(String aURI) {
        Properties registry = load();
        String owner = registry.getProperty(CONNECTION + aURI);
        if (owner == null || Integer.parseInt(owner.split(" ")[0]) != sSuite) {
            return false;
        }
        registry.remove(CONNECTION + aURI);
        save(registry);
        Listener listener = sListeners.remove(aURI);
        if (listener != null) {
            listener.close();
        }
        return true;
    }

    /**
     * Listens on a server form socket or datagram URI; the phone only keeps the others.
     */
    private static void listen(String aClassName, String aURI) throws IOException {
        int start = aURI.indexOf("://:");
        String scheme = start > 0 ? aURI.substring(0, start) : "";
        if (!scheme.equals("socket") && !scheme.equals("datagram")) {
            return;
        }
        String port = aURI.substring(start + 4).split("[;/]", -1)[0];
        try {
            Listener listener = new Listener(aClassName, aURI, scheme.equals("datagram"), Integer.parseInt(port));
            sListeners.put(aURI, listener);
            listener.start();
        } catch (NumberFormatException e) {
            // No port: nothing to listen on.
        }
    }

    /**
     * Input came for a connection.
     */
    private static synchronized void arrived(Listener aListener) {
        if (sListeners.get(aListener.iURI) == aListener && !aListener.iTaken) {
            aListener.iWaiting = true;
            announce(aListener.iClassName, "connection");
        }
    }

    private static void announce(String aClassName, String aEvent) {
        if (!sRunning.contains(aClassName)) {
            SystemAMS.sendToAMS("AMS.AutoStartApp", "-app " + aClassName + " -event " + aEvent);
        }
    }

    /**
     * @return the URIs of the suite's connections whose input waits for the MIDlet
     */
    public static synchronized String[] available(int aSuite) {
        List<String> uris = new ArrayList<String>();
        for (Listener listener : sListeners.values()) {
            if (aSuite == sSuite && listener.iWaiting && !listener.iTaken) {
                uris.add(listener.iURI);
            }
        }
        return uris.toArray(new String[0]);
    }

    /**
     * The MIDlet opens a server socket on the port: it gets the one that the phone listened on.
     *
     * @return null when the phone listens on no such port
     */
    public static synchronized ServerSocket serverSocket(int aPort) throws IOException {
        Listener listener = take(aPort, false);
        return listener != null ? ((ServerSocketChannel) listener.iChannel).socket() : null;
    }

    /**
     * The MIDlet opens a datagram end point on the port: it gets the one that the phone
     * listened on.
     *
     * @return null when the phone listens on no such port
     */
    public static synchronized DatagramSocket datagramSocket(int aPort) throws IOException {
        Listener listener = take(aPort, true);
        return listener != null ? ((DatagramChannel) listener.iChannel).socket() : null;
    }

    private static Listener take(int aPort, boolean aDatagram) throws IOException {
        for (Listener listener : sListeners.values()) {
            if (listener.iPort == aPort && listener.iDatagram == aDatagram && !listener.iTaken) {
                listener.iTaken = true;
                listener.iSelector.close();
                listener.iChannel.configureBlocking(true);
                return listener;
            }
        }
        return null;
    }

    private static Properties load() {
        Properties registry = new Properties();
        File file = new File(Settings.root(), "push");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                registry.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    private static void save(Properties aRegistry) {
        try (OutputStream out = new FileOutputStream(new File(Settings.root(), "push"))) {
            aRegistry.store(out, "The phone's push registry");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the first input on a connection's socket, without taking it.
     */
    private static final class Listener extends Thread {
        String iClassName;
        final String iURI;
        final boolean iDatagram;
        final int iPort;
        final AbstractSelectableChannel iChannel;
        final Selector iSelector;
        boolean iWaiting;
        boolean iTaken;

        Listener(String aClassName, String aURI, boolean aDatagram, int aPort) throws IOException {
            super("PushRegistry " + aURI);
            setDaemon(true);
            iClassName = aClassName;
            iURI = aURI;
            iDatagram = aDatagram;
            iPort = aPort;
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort);
            iChannel = aDatagram ? DatagramChannel.open().bind(address) : ServerSocketChannel.open().bind(address);
            iChannel.configureBlocking(false);
            iSelector = Selector.open();
            iChannel.register(iSelector, aDatagram ? SelectionKey.OP_READ : SelectionKey.OP_ACCEPT);
        }

        public void run() {
            try {
                if (iSelector.select() > 0) {
                    arrived(this);
                }
            } catch (Exception e) {
                // Closed: the MIDlet took the socket, or the connection was unregistered.
            }
        }

        /**
         * Stops listening, unless the MIDlet has the socket.
         */
        void close() {
            if (iTaken) {
                return;
            }
            try {
                iSelector.close();
                iChannel.close();
            } catch (IOException e) {
                // Closed all the same.
            }
        }
    }
}
