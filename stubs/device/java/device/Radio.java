/*
 * Stand-in phone: its radio, for SMS, cell broadcast (CBS) and MMS. Received messages wait in a
 * store keyed by "sms:<port>", "cbs:<message ID>" or "mms:<application ID>" until the server
 * connection that holds the key takes them; one server holds a key at a time, and the phone's
 * push registry hears of a message that no server holds. A message sent to
 * this phone's own number (setting "msisdn") with a port or an application ID comes back into
 * the store, from "sms://<own number>" or "mms://<own number>". Every message sent is written as
 * a line to the outbox file "<root>/messages/outbox": its address, its type, its segments (for
 * MMS its size) and its text, or its bytes in hex. Incoming SMS and CBS are injected as files
 * "<root>/messages/inbox/sms/<port>/<sender>[.<n>].txt" (the text in UTF-8) or ".bin" (the
 * bytes), and "inbox/cbs/<message ID>/<name>.txt|.bin"; the radio takes and deletes them once
 * an SMS or CBS session, or the push registry, has started. Settings: "msisdn", "smsc" (the service centre number), "mmsc",
 * "sms.segments" (the most segments one SMS may take, default 3) and "mms.size" (the largest
 * MMS in bytes, default 307200).
 */
package device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class Radio {
    public static final int TEXT = 0;
    public static final int BINARY = 1;
    public static final int MULTIPART = 2;

    private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
        + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|€";

    private static final Map<String, LinkedList<Message>> sStore = new HashMap<String, LinkedList<Message>>();
    private static final Map<String, MessagePeer> sServers = new HashMap<String, MessagePeer>();
    private static final int KErrTooBig = -40;
    private static Thread sInbox;

    private Radio() {
    }

    /**
     * A message in the store.
     */
    public static final class Message {
        public final int iType;
        public final String iFrom;
        public final long iTime;
        public final Object iPayload;

        Message(int aType, String aFrom, Object aPayload) {
            iType = aType;
            iFrom = aFrom;
            iTime = System.currentTimeMillis();
            iPayload = aPayload;
        }
    }

    /**
     * The native side of a messaging session (SMS, CBS or MMS): it makes the peers of its
     * connections, and answers the session's own queries on its event server.
     */
    public static final class MessageSession extends Session {
        private final boolean iMMS;
        private final EventServer iEvents;

        /**
         * @return the handle of a new session whose callbacks run on event server aServer
         */
        public static int create(boolean aMMS, int aServer) {
            if (!aMMS) {
                startInbox();
            }
            return new MessageSession(aMMS, EventServer.get(aServer)).register(aServer);
        }

        private MessageSession(boolean aMMS, EventServer aEvents) {
            iMMS = aMMS;
            iEvents = aEvents;
        }

        /**
         * @param aUri "sms://:port" or "cbs://:message ID" for a server, "sms://number[:port]"
         *        for a client; an MMS server's is its application ID alone
         */
        protected Peer createPeer(String aUri) {
            int start = aUri.indexOf("://");
            if (start == -1) {
                if (!iMMS || aUri.length() == 0) {
                    throw new IllegalArgumentException(aUri);
                }
                return new MessagePeer(true, "mms:" + aUri);
            }
            String host = aUri.substring(start + 3);
            if (iMMS || host.length() > 0 && !host.startsWith(":")) {
                if (!iMMS && !phoneNumber(aUri)) {
                    throw new IllegalArgumentException(aUri);
                }
                return new MessagePeer(iMMS, null);
            }
            return new MessagePeer(false, aUri.substring(0, start) + ":"
                + Integer.parseInt(host.substring(host.length() > 0 ? 1 : 0)));
        }

        /**
         * Calls the session object's aCallback with aArgs on the session's event server.
         */
        public void post(final Object aSession, final String aCallback, final Object... aArgs) {
            iEvents.post(new Runnable() {
                public void run() {
                    Peer.call(aSession, aCallback, aArgs);
                }
            });
        }
    }

    /**
     * The radio's side of one messaging connection: a server holds its store key once open.
     */
    public static final class MessagePeer extends Peer {
        private final boolean iMMS;
        private final String iKey;
        private int iType;
        private int iSegments;
        private Object iPayload;
        private Message iCurrent;

        /**
         * @param aKey the store key of a server connection, null for a client
         */
        MessagePeer(boolean aMMS, String aKey) {
            iMMS = aMMS;
            iKey = aKey;
        }

        public int open() {
            if (iKey != null) {
                synchronized (Radio.class) {
                    if (sServers.containsKey(iKey)) {
                        return KErrInUse;
                    }
                    sServers.put(iKey, this);
                    if (!queue(iKey).isEmpty()) {
                        arrived(queue(iKey).size());
                    }
                }
            }
            return 1;
        }

        /**
         * Frees the key, and ends a receive that waits with -3.
         */
        protected void release() {
            if (iKey != null) {
                synchronized (Radio.class) {
                    if (sServers.get(iKey) == this) {
                        sServers.remove(iKey);
                    }
                }
                post("readCompleteCallback", KErrCancel);
            }
        }

        /**
         * Counts the segments of an SMS and, for aUsage 1, keeps it for the send that follows.
         *
         * @return the segments, or -40 when there are more than the phone sends
         */
        public int populate(int aUsage, int aType, String aAddress, Object aPayload) {
            int segments = segments(aType, aAddress, aPayload);
            if (segments > Settings.getInt("sms.segments", 3)) {
                return KErrTooBig;
            }
            if (aUsage == 1) {
                iType = aType;
                iSegments = segments;
                iPayload = aPayload != null ? aPayload : aType == TEXT ? (Object) "" : new byte[0];
            }
            return segments;
        }

        /**
         * Sends the SMS kept by populate, or the MMS given; writeCompleteCallback follows.
         *
         * @return PENDING, or -6 for an SMS to an address that is no phone number
         */
        public int send(byte[] aBytes, int aOffset, int aLength, String aDestination) {
            if (!iMMS && !phoneNumber(aDestination)) {
                return KErrArgument;
            }
            if (iMMS) {
                // Nothing leaves this machine: an MMS is only written as a line to the outbox, and
                // comes back into the store only when it is sent to the own number, unlike a real
                // phone, which sends it on through its MMS centre.
                outbox(aDestination + " multipart " + aLength);
                String appID = loopback(aDestination);
                if (appID != null) {
                    deliver("mms:" + appID, new Message(MULTIPART, null,
                        stamp(Arrays.copyOfRange(aBytes, aOffset, aOffset + aLength))));
                }
            } else {
                outbox(aDestination + (iType == TEXT ? " text " : " binary ") + iSegments + " "
                    + (iType == TEXT ? iPayload : hex((byte[]) iPayload)));
                String port = loopback(aDestination);
                if (port != null) {
                    deliver("sms:" + port, new Message(iType, "sms://" + Settings.get("msisdn", ""), iPayload));
                }
            }
            post("writeCompleteCallback", 0);
            return PENDING;
        }

        /**
         * Takes the next message of the key as the current one.
         *
         * @return its type, or -1 when there is none
         */
        public int retrieve() {
            synchronized (Radio.class) {
                iCurrent = queue(iKey).poll();
            }
            return iCurrent == null ? -1 : iCurrent.iType;
        }

        public Message current() {
            return iCurrent;
        }

        /**
         * Tells the connection of aNew messages: for MMS their number, for SMS and CBS the
         * total that waits then.
         */
        void arrived(final int aNew) {
            iServer.post(new Runnable() {
                public void run() {
                    int status = aNew;
                    if (!iMMS) {
                        synchronized (Radio.class) {
                            status = queue(iKey).size();
                        }
                    }
                    Peer.call(iEndPoint, "readCompleteCallback", new Object[] {status});
                }
            });
        }
    }

    private static LinkedList<Message> queue(String aKey) {
        LinkedList<Message> queue = sStore.get(aKey);
        if (queue == null) {
            queue = new LinkedList<Message>();
            sStore.put(aKey, queue);
        }
        return queue;
    }

    /**
     * Stores a received message and tells the server that holds its key, or else the phone's
     * push registry, whose filter may refuse the sender.
     */
    public static synchronized void deliver(String aKey, Message aMessage) {
        MessagePeer server = sServers.get(aKey);
        if (server == null && !PushRegistry.received(aKey, aMessage.iFrom)) {
            return;
        }
        queue(aKey).add(aMessage);
        if (server != null) {
            server.arrived(1);
        }
    }

    /**
     * @return whether aAddress is "sms://<number>[:<port>]", the number an optional '+' and digits,
     *         the port digits
     */
    private static boolean phoneNumber(String aAddress) {
        return aAddress.matches("sms://\\+?[0-9]+(:[0-9]+)?");
    }

    /**
     * @return the port or application ID of an address of this phone's own number, else null
     */
    private static String loopback(String aAddress) {
        if (aAddress == null) {
            return null;
        }
        String rest = aAddress.substring(aAddress.indexOf("://") + 3);
        int colon = rest.indexOf(':');
        if (colon == -1 || !rest.substring(0, colon).equals(Settings.get("msisdn", ""))) {
            return null;
        }
        return rest.substring(colon + 1);
    }

    /**
     * Sets the sender and the time of arrival, the first two fields of an MMS.
     */
    private static byte[] stamp(byte[] aMMS) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(aMMS));
            in.readUTF();
            in.readLong();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("mms://" + Settings.get("msisdn", ""));
            out.writeLong(System.currentTimeMillis());
            byte[] rest = new byte[in.available()];
            in.readFully(rest);
            out.write(rest);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The segments of an SMS, as JSR-120 table A-1 counts them: GSM 7-bit text when every
     * character is in the GSM alphabet, else UCS-2 text, or 8-bit data; fewer per segment with a
     * port, and fewer again in a message of several segments.
     */
    static int segments(int aType, String aAddress, Object aPayload) {
        boolean port = aAddress != null && aAddress.indexOf(':', aAddress.indexOf("://") + 3) != -1;
        int units;
        int single;
        int each;
        if (aType == BINARY) {
            units = aPayload == null ? 0 : ((byte[]) aPayload).length;
            single = port ? 133 : 140;
            each = port ? 126 : 133;
        } else {
            String text = aPayload == null ? "" : (String) aPayload;
            units = 0;
            for (int i = 0; i < text.length() && units >= 0; i++) {
                char c = text.charAt(i);
                units = GSM.indexOf(c) != -1 ? units + 1 : GSM_EXTENSION.indexOf(c) != -1 ? units + 2 : -1;
            }
            if (units >= 0) {
                single = port ? 152 : 160;
                each = port ? 145 : 152;
            } else {
                units = text.length();
                single = port ? 66 : 70;
                each = port ? 63 : 66;
            }
        }
        return units <= single ? 1 : (units + each - 1) / each;
    }

    private static String hex(byte[] aBytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; aBytes != null && i < aBytes.length; i++) {
            hex.append(String.format("%02x", aBytes[i] & 0xff));
        }
        return hex.toString();
    }

    private static synchronized void outbox(String aLine) {
        File folder = new File(Settings.root(), "messages");
        folder.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "outbox"), true),
                StandardCharsets.UTF_8)) {
            out.write(aLine + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts taking injected SMS and CBS from the inbox folder, once.
     */
    public static synchronized void startInbox() {
        if (sInbox != null) {
            return;
        }
        sInbox = new Thread("Radio inbox") {
            public void run() {
                File inbox = new File(Settings.root(), "messages/inbox");
                for (;;) {
                    for (String scheme : new String[] {"sms", "cbs"}) {
                        File[] ports = new File(inbox, scheme).listFiles();
                        for (int i = 0; ports != null && i < ports.length; i++) {
                            take(scheme, ports[i]);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        sInbox.setDaemon(true);
        sInbox.start();
    }

    private static void take(String aScheme, File aPort) {
        File[] files = aPort.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                file.delete();
                String from = aScheme.equals("cbs") ? "cbs://:" + aPort.getName()
                    : "sms://" + name.split("\\.")[0];
                deliver(aScheme + ":" + aPort.getName(), name.endsWith(".bin") ? new Message(BINARY, from, bytes)
                    : new Message(TEXT, from, new String(bytes, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
