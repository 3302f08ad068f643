/*
 * Stand-in phone: the phone's push registry. It answers the runtime's push mails
 * (M.RegisterPushConnection, M.UnregisterPushConnection, M.RegisterAlarm, MS.ConnectionExists)
 * from the registrations of every suite, which it keeps in the file "push" of the device root:
 * the dynamic ones, and the static ones (MIDlet-Push-<n>) as the installer registered them,
 * which come with the runtime's load of the suite's push connections. For the suite that runs,
 * it listens on this machine's loopback on each socket and datagram URI registered
 * ("socket://:<port>", "datagram://:<port>"), takes the radio's SMS for each "sms://:<port>"
 * that no server connection holds, and sets each alarm. An incoming connection, datagram or SMS
 * from a sender that the entry's filter allows, or an alarm that comes, sends the runtime
 * "AMS.AutoStartApp -app <class> -event connection|alarm", unless that MIDlet runs; the phone
 * drops what other senders send. The input waits: when the MIDlet opens the URI, its connection
 * gets the socket that the phone listened on, with the connection or datagram that came. When
 * the MIDlet ends, the phone listens again on the sockets it took, and for new SMS.
 */
package device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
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
import java.util.regex.Pattern;

public final class PushRegistry implements SystemAMS.Answerer {
    // Keys of the file: "connection.<URI>", "static.<URI>" and "alarm.<suite>.<class>", each
    // with the value "<suite> <class> <filter or time>".
    private static final String CONNECTION = "connection.";
    private static final String STATIC = "static.";
    private static final String ALARM = "alarm.";

    private static final Map<String, Listener> sListeners = new HashMap<String, Listener>();
    private static final Map<String, TimerTask> sAlarms = new HashMap<String, TimerTask>();
    private static final Set<String> sRunning = new HashSet<String>();
    private static final Timer sTimer = new Timer("PushRegistry alarms", true);
    private static int sSuite;

    /**
     * The phone runs the suite: it sets the suite's alarms.
     */
    public static synchronized void launched(int aSuite) {
        sSuite = aSuite;
        Properties registry = load();
        for (String key : registry.stringPropertyNames()) {
            String[] entry = registry.getProperty(key).split(" ", 3);
            if (key.startsWith(ALARM) && Integer.parseInt(entry[0]) == aSuite) {
                setAlarm(entry[1], Long.parseLong(entry[2]));
            }
        }
    }

    /**
     * The runtime loads the suite's push connections: the phone keeps the suite's static ones
     * in place of those it kept before, as the installer registered them, and listens on all of
     * the suite's connections.
     *
     * @param aInstalled the static ones, "static,<class>,<URI>,<filter>\r\n" each
     * @return the dynamic ones, "dynamic,<class>,<URI>,<filter>\r\n" each
     */
    public static String connections(int aSuite, String aInstalled) {
        // The radio, which tells this registry of SMS under its own lock, takes them from now
        // on; it is started here, outside this registry's lock.
        Radio.startInbox();
        synchronized (PushRegistry.class) {
            Properties registry = load();
            for (String key : registry.stringPropertyNames()) {
                if (key.startsWith(STATIC) && Integer.parseInt(registry.getProperty(key).split(" ")[0]) == aSuite) {
                    registry.remove(key);
                }
            }
            for (String line : aInstalled.split("\r\n")) {
                String[] fields = line.split(",", 4);
                if (fields.length == 4 && owner(registry, fields[2]) == -1) {
                    registry.setProperty(STATIC + fields[2], aSuite + " " + fields[1] + " " + fields[3]);
                }
            }
            save(registry);
            StringBuilder dynamic = new StringBuilder();
            for (String key : registry.stringPropertyNames()) {
                String[] entry = registry.getProperty(key).split(" ", 3);
                if (!key.startsWith(ALARM) && Integer.parseInt(entry[0]) == aSuite) {
                    String uri = key.substring(key.indexOf('.') + 1);
                    listen(entry[1], uri, entry[2]);
                    if (key.startsWith(CONNECTION)) {
                        dynamic.append("dynamic," + entry[1] + ',' + uri + ',' + entry[2] + "\r\n");
                    }
                }
            }
            return dynamic.toString();
        }
    }

    /**
     * @return the suite whose connection, dynamic or static, the URI is; -1 if none
     */
    private static int owner(Properties aRegistry, String aURI) {
        String entry = aRegistry.getProperty(CONNECTION + aURI, aRegistry.getProperty(STATIC + aURI, "-1"));
        return Integer.parseInt(entry.split(" ")[0]);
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
                    stopped(className);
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
            int owner = owner(load(), Mail.readServiceString(body));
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
        int owner = owner(registry, aURI);
        if (owner != -1 && owner != sSuite) {
            return "InUse";
        }
        Listener listener = sListeners.get(aURI);
        if (listener != null) {
            listener.iClassName = aClassName;
            listener.iFilter = aFilter;
        } else if (!listen(aClassName, aURI, aFilter)) {
            return "InUse";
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
     * Listens on a server form socket, datagram or sms URI; the phone only keeps the others.
     *
     * @return false when the phone cannot listen on it
     */
    private static boolean listen(String aClassName, String aURI, String aFilter) {
        int start = aURI.indexOf("://:");
        String scheme = start > 0 ? aURI.substring(0, start) : "";
        if (!scheme.equals("socket") && !scheme.equals("datagram") && !scheme.equals("sms")) {
            return true;
        }
        String port = aURI.substring(start + 4).split("[;/]", -1)[0];
        try {
            Listener listener = new Listener(aClassName, aURI, aFilter, scheme, Integer.parseInt(port));
            sListeners.put(aURI, listener);
            if (listener.iChannel != null) {
                listener.start();
            }
        } catch (NumberFormatException e) {
            // No port: nothing to listen on.
        } catch (IOException e) {
            System.err.println("PushRegistry: cannot listen on " + aURI + ": " + e);
            return false;
        }
        return true;
    }

    /**
     * The MIDlet ended: the phone listens again on the sockets that it took, and for new SMS.
     */
    private static void stopped(String aClassName) {
        for (Listener listener : new ArrayList<Listener>(sListeners.values())) {
            if ((listener.iTaken || listener.iChannel == null) && listener.iClassName.equals(aClassName)) {
                listen(aClassName, listener.iURI, listener.iFilter);
            }
        }
    }

    /**
     * Input came for a connection from aSender: it waits for the MIDlet when the filter allows
     * the sender.
     *
     * @param aInput the connection or datagram that came, null for an SMS
     * @return whether it waits
     */
    private static synchronized boolean arrived(Listener aListener, Object aInput, String aSender) {
        if (sListeners.get(aListener.iURI) != aListener || aListener.iTaken || !allows(aListener.iFilter, aSender)) {
            return false;
        }
        if (!aListener.iWaiting) {
            aListener.iPending = aInput;
            aListener.iWaiting = true;
            announce(aListener.iClassName, "connection");
        }
        return true;
    }

    /**
     * @return whether the filter, in which '*' stands for any characters and '?' for one, allows
     *         the sender
     */
    private static boolean allows(String aFilter, String aSender) {
        StringBuilder pattern = new StringBuilder();
        for (char c : aFilter.toCharArray()) {
            pattern.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return aSender.matches(pattern.toString());
    }

    /**
     * The radio got an SMS for aKey ("sms:<port>") that no server connection holds.
     *
     * @return false when the filter of the key's connection refuses the sender
     */
    public static synchronized boolean received(String aKey, String aSender) {
        for (Listener listener : sListeners.values()) {
            if (aKey.equals(listener.iScheme + ':' + listener.iPort)) {
                return arrived(listener, null, aSender.substring(aSender.indexOf("://") + 3));
            }
        }
        return true;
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

    /**
     * @return once, the connection or datagram that came on the socket that the MIDlet took,
     *         null if none
     */
    public static synchronized Object pending(Object aSocket) {
        for (Listener listener : sListeners.values()) {
            if (listener.iTaken && listener.iPending != null && aSocket == (listener.iChannel instanceof DatagramChannel
                    ? ((DatagramChannel) listener.iChannel).socket() : ((ServerSocketChannel) listener.iChannel).socket())) {
                Object pending = listener.iPending;
                listener.iPending = null;
                return pending;
            }
        }
        return null;
    }

    private static Listener take(int aPort, boolean aDatagram) throws IOException {
        String scheme = aDatagram ? "datagram" : "socket";
        for (Listener listener : sListeners.values()) {
            if (listener.iPort == aPort && listener.iScheme.equals(scheme) && !listener.iTaken) {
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
     * Waits on a connection's socket for the first connection or datagram from a sender that
     * the filter allows, and keeps it for the MIDlet; an SMS entry has no socket.
     */
    private static final class Listener extends Thread {
        String iClassName;
        String iFilter;
        final String iURI;
        final String iScheme;
        final int iPort;
        final AbstractSelectableChannel iChannel;
        final Selector iSelector;
        Object iPending;
        boolean iWaiting;
        boolean iTaken;

        Listener(String aClassName, String aURI, String aFilter, String aScheme, int aPort) throws IOException {
            super("PushRegistry " + aURI);
            setDaemon(true);
            iClassName = aClassName;
            iFilter = aFilter;
            iURI = aURI;
            iScheme = aScheme;
            iPort = aPort;
            if (aScheme.equals("sms")) {
                iChannel = null;
                iSelector = null;
                return;
            }
            boolean datagram = aScheme.equals("datagram");
            // Binding to the loopback address lets only programs on this machine connect or send
            // datagrams, unlike a real phone, which takes push connections and datagrams from its
            // network.
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort);
            iChannel = datagram ? DatagramChannel.open().bind(address) : ServerSocketChannel.open().bind(address);
            iChannel.configureBlocking(false);
            iSelector = Selector.open();
            iChannel.register(iSelector, datagram ? SelectionKey.OP_READ : SelectionKey.OP_ACCEPT);
        }

        public void run() {
            try {
                boolean waits = false;
                while (!waits && iSelector.select() > 0) {
                    iSelector.selectedKeys().clear();
                    // The lock keeps the MIDlet from taking the socket, and making it blocking,
                    // while the phone takes what came.
                    synchronized (PushRegistry.class) {
                        if (iTaken) {
                            return;
                        }
                        if (iChannel instanceof DatagramChannel) {
                            ByteBuffer buffer = ByteBuffer.allocate(65535);
                            InetSocketAddress from = (InetSocketAddress) ((DatagramChannel) iChannel).receive(buffer);
                            waits = from != null && arrived(this, new DatagramPacket(buffer.array(), buffer.position(), from),
                                from.getAddress().getHostAddress());
                        } else {
                            SocketChannel channel = ((ServerSocketChannel) iChannel).accept();
                            waits = channel != null && arrived(this, channel.socket(),
                                channel.socket().getInetAddress().getHostAddress());
                            if (channel != null && !waits) {
                                channel.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Closed: the MIDlet took the socket, or the connection was unregistered.
            }
        }

        /**
         * Stops listening, unless the MIDlet has the socket.
         */
        void close() {
            if (iTaken || iChannel == null) {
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
