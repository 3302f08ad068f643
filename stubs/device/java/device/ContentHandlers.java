/*
 * Stand-in phone: the phone's registry of content handlers (JSR 211). It keeps the handlers
 * that the runtime registers, a suite's static ones when the suite launches, in the file
 * "handlers" of the device root, gives a suite the handlers it registered in earlier runs,
 * answers the runtime's handler and property queries, and carries requests and responses
 * between the applications' request and response queues.
 *
 * An application is addressed as "<class>@MIDletSuite.<id>.<incarnation>"; a handler class
 * that is no MIDlet of the suite is addressed by its handler ID. A request names its handler
 * by the CH_ID property and its invoker by the APP_ID property that follow its header; a
 * response names the invoker by the APP_ID property that follows its header. The phone starts
 * no application for a request: its handler must be running to take it.
 */
package device;

import com.galrara.j2me.framework.service.ch.CH;
import com.galrara.j2me.framework.service.ch.Property;
import com.galrara.j2me.framework.service.ch.Reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class ContentHandlers implements SystemAMS.Answerer {
    private static final String GET_REQUEST = "A.CHS.get.request";
    private static final String GET_RESPONSE = "A.CHS.get.response";
    // The magic and the type that open every marshalled buffer.
    private static final int HEADER = 8;
    // The registry's file in the device root: a line "<address> <record in Base64>" a handler,
    // followed by " <class>@<suite address>" for a handler addressed by its ID.
    private static final String FILE = "handlers";

    // The class and suite of each handler addressed by its ID, as "<class>@<suite address>".
    private final Map<String, String> iOwners = new HashMap<String, String>();
    // Each handler's record (as the runtime wrote it, header first) by the handler's address.
    private final Map<String, byte[]> iHandlers = load(iOwners);
    // The queues, by "<get subject> <application address>".
    private final Map<String, Queue> iQueues = new HashMap<String, Queue>();
    // The address of each application ID that sent a request.
    private final Map<String, String> iInvokers = new HashMap<String, String>();

    /**
     * An application's request or response queue.
     */
    private static final class Queue {
        // The queue's own address, known once the application has asked for an invocation.
        String iId;
        // Whether the application's last ask found nothing, so the next invocation goes to it.
        boolean iWaiting;
        final LinkedList<byte[]> iPending = new LinkedList<byte[]>();
    }

    public synchronized boolean mail(Mail aMail) throws IOException {
        String subject = aMail.iSubject;
        if ("A.CHS.response".equals(subject)) {
            // The runtime waits for no answer to a response.
            Reader reader = new Reader(aMail.iBody);
            reader.readResponseHeader();
            String invoker = iInvokers.get(reader.readStringProperty(Property.APP_ID));
            if (invoker != null) {
                deliver(GET_RESPONSE, invoker, aMail.iBody);
            }
            return true;
        }
        if (!subject.startsWith("A.CHS.") && !"MS.RegisterContentHandler".equals(subject)) {
            return false;
        }
        byte[] reply;
        boolean error = false;
        try {
            reply = answer(aMail);
        } catch (IOException e) {
            // The runtime knows the errors HandlerAlreadyExists and HandlerNotFound.
            reply = e.getMessage().getBytes("UTF-8");
            error = true;
        }
        SystemAMS.send(aMail.reply(reply, error));
        return true;
    }

    private byte[] answer(Mail aMail) throws IOException {
        String subject = aMail.iSubject;
        DataInputStream body = aMail.body();
        if ("MS.RegisterContentHandler".equals(subject)) {
            String owner = Mail.readServiceString(body) + '@' + aMail.iTo;
            String id = Mail.readServiceString(body);
            register(id, rest(body), true, owner);
        } else if ("A.CHS.register".equals(subject) || "A.CHS.reregister".equals(subject)) {
            register(aMail.iTo, aMail.iBody, aMail.iTo.indexOf('@') < 0, null);
        } else if ("A.CHS.unregister".equals(subject)) {
            iHandlers.remove(aMail.iTo);
            iOwners.remove(aMail.iTo);
            save(iHandlers, iOwners);
        } else if ("A.CHS.contenthandler".equals(subject)) {
            if (iHandlers.get(aMail.iTo) == null) {
                throw new IOException("HandlerNotFound");
            }
            return iHandlers.get(aMail.iTo);
        } else if ("A.CHS.query.handler".equals(subject)) {
            body.skipBytes(HEADER);
            int property = readShort(body);
            String value = Mail.readServiceString(body);
            ByteArrayOutputStream result = header(3);
            for (byte[] record : iHandlers.values()) {
                for (String v : values(handler(record), property)) {
                    // Types and suffixes are matched without regard to case.
                    if (v.equals(value) || property != Property.ACTION && property != Property.CH_ID
                            && v.equalsIgnoreCase(value)) {
                        result.write(record, HEADER, record.length - HEADER);
                        break;
                    }
                }
            }
            return result.toByteArray();
        } else if ("A.CHS.query.property".equals(subject)) {
            body.skipBytes(HEADER + 2);
            int property = readShort(body);
            Set<String> values = new LinkedHashSet<String>();
            for (byte[] record : iHandlers.values()) {
                for (String v : values(handler(record), property)) {
                    values.add(v);
                }
            }
            ByteArrayOutputStream result = header(5);
            writeInt(result, values.size());
            for (String v : values) {
                writeShort(result, v.length());
                for (int i = 0; i < v.length(); i++) {
                    writeShort(result, v.charAt(i));
                }
            }
            return result.toByteArray();
        } else if (subject.startsWith("A.CHS.request")) {
            if (subject.endsWith(".chained")) {
                Mail.readServiceString(body);
                body.skipBytes(4);
            }
            byte[] request = rest(body);
            Reader reader = new Reader(request);
            reader.readRequestHeader();
            String handler = address(reader.readStringProperty(Property.CH_ID));
            // A delegated request keeps the invoker of the request that it passes on.
            if (!subject.endsWith(".delegated")) {
                iInvokers.put(reader.readStringProperty(Property.APP_ID), aMail.iTo);
            }
            deliver(GET_REQUEST, handler, request);
        } else if (GET_REQUEST.equals(subject) || GET_RESPONSE.equals(subject)) {
            Queue queue = queue(subject, aMail.iTo);
            queue.iId = aMail.iFrom;
            queue.iWaiting = queue.iPending.isEmpty();
            return queue.iWaiting ? null : queue.iPending.removeFirst();
        } else {
            throw new IOException("Unknown subject " + subject);
        }
        return null;
    }

    /**
     * Registers a handler anew, or again in place of the one at aFormer.
     *
     * @param aById whether the handler is addressed by its ID
     * @param aOwner the class and suite of a new handler addressed by its ID, else null
     */
    private void register(String aFormer, byte[] aRecord, boolean aById, String aOwner) throws IOException {
        String id = handler(aRecord).getAppID();
        for (Map.Entry<String, byte[]> entry : iHandlers.entrySet()) {
            if (!entry.getKey().equals(aFormer) && handler(entry.getValue()).getAppID().equals(id)) {
                throw new IOException("HandlerAlreadyExists");
            }
        }
        iHandlers.remove(aFormer);
        iHandlers.put(aById ? id : aFormer, aRecord);
        String owner = iOwners.remove(aFormer);
        if (aById && (aOwner != null || owner != null)) {
            iOwners.put(id, aOwner != null ? aOwner : owner);
        }
        save(iHandlers, iOwners);
    }

    /**
     * The phone runs the suite: the handlers of its MIDlets are at the addresses of this
     * incarnation.
     */
    public static void launched(int aSuite, int aIncarnation) {
        String suite = "@MIDletSuite." + aSuite + '.';
        Map<String, String> owners = new HashMap<String, String>();
        Map<String, byte[]> handlers = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, byte[]> entry : load(owners).entrySet()) {
            String address = entry.getKey();
            int at = address.indexOf(suite);
            handlers.put(at < 0 ? address : address.substring(0, at) + suite + aIncarnation, entry.getValue());
        }
        save(handlers, owners);
    }

    /**
     * @return the handlers of the suite, as "<ID> <class>;" each
     */
    public static String handlers(int aSuite) {
        String suite = "@MIDletSuite." + aSuite + '.';
        Map<String, String> owners = new HashMap<String, String>();
        StringBuilder handlers = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : load(owners).entrySet()) {
            String owner = owners.getOrDefault(entry.getKey(), entry.getKey());
            int at = owner.indexOf(suite);
            try {
                if (at > 0) {
                    handlers.append(handler(entry.getValue()).getAppID()).append(' ').append(owner, 0, at).append(';');
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return handlers.toString();
    }

    /**
     * @param aOwners gets the owner of each handler addressed by its ID
     */
    private static Map<String, byte[]> load(Map<String, String> aOwners) {
        Map<String, byte[]> handlers = new LinkedHashMap<String, byte[]>();
        File file = new File(Settings.root(), FILE);
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split(" ");
                    handlers.put(fields[0], Base64.getDecoder().decode(fields[1]));
                    if (fields.length > 2) {
                        aOwners.put(fields[0], fields[2]);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return handlers;
    }

    private static void save(Map<String, byte[]> aHandlers, Map<String, String> aOwners) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : aHandlers.entrySet()) {
            String owner = aOwners.get(entry.getKey());
            lines.append(entry.getKey()).append(' ').append(Base64.getEncoder().encodeToString(entry.getValue()))
                .append(owner != null ? " " + owner : "").append('\n');
        }
        try {
            Files.write(new File(Settings.root(), FILE).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the address of the handler with the ID
     */
    private String address(String aID) throws IOException {
        for (Map.Entry<String, byte[]> entry : iHandlers.entrySet()) {
            if (handler(entry.getValue()).getAppID().equals(aID)) {
                return entry.getKey();
            }
        }
        throw new IOException("HandlerNotFound");
    }

    /**
     * Hands an invocation to the application's queue: at once if the application is waiting for
     * one, else when it next asks.
     */
    private void deliver(String aGetSubject, String aAddress, byte[] aInvocation) {
        Queue queue = queue(aGetSubject, aAddress);
        if (queue.iWaiting) {
            queue.iWaiting = false;
            SystemAMS.send(new Mail(Mail.REPLY, queue.iId, aAddress, aGetSubject, aInvocation));
        } else {
            queue.iPending.add(aInvocation);
        }
    }

    private Queue queue(String aGetSubject, String aAddress) {
        Queue queue = iQueues.get(aGetSubject + ' ' + aAddress);
        if (queue == null) {
            queue = new Queue();
            iQueues.put(aGetSubject + ' ' + aAddress, queue);
        }
        return queue;
    }

    private static CH handler(byte[] aRecord) throws IOException {
        return new Reader(aRecord).readContentHandler();
    }

    /**
     * The values of a handler's property: its types, suffixes, actions or ID.
     */
    private static String[] values(CH aHandler, int aProperty) throws IOException {
        String[] values;
        switch (aProperty) {
        case Property.TYPE:
            values = aHandler.getTypes();
            break;
        case Property.SUFFIX:
            values = aHandler.getSuffixes();
            break;
        case Property.ACTION:
            values = aHandler.getActions();
            break;
        case Property.CH_ID:
            values = new String[] {aHandler.getAppID()};
            break;
        default:
            throw new IOException("No query by property " + aProperty);
        }
        return values != null ? values : new String[0];
    }

    private static byte[] rest(DataInputStream aInput) throws IOException {
        byte[] bytes = new byte[aInput.available()];
        aInput.readFully(bytes);
        return bytes;
    }

    private static ByteArrayOutputStream header(int aType) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write('C');
        output.write('H');
        output.write('S');
        output.write('1');
        writeInt(output, aType);
        return output;
    }

    private static int readShort(DataInputStream aInput) throws IOException {
        return aInput.readUnsignedByte() | aInput.readUnsignedByte() << 8;
    }

    private static void writeShort(ByteArrayOutputStream aOutput, int aValue) {
        aOutput.write(aValue);
        aOutput.write(aValue >> 8);
    }

    private static void writeInt(ByteArrayOutputStream aOutput, int aValue) {
        writeShort(aOutput, aValue);
        writeShort(aOutput, aValue >> 16);
    }
}
