package com.nokia.javax.wireless.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

/**
 * Multipart (MMS) message. serialize() gives the bytes handed to native code on send, and
 * deserialize() reads them back on receipt; the native side stamps the sender and the time of
 * arrival in the first two fields.
 */
public final class MultipartMessageImpl implements MultipartMessage {
    private static final String DELIVERY_TIME = "x-mms-delivery-time";
    private static final String PRIORITY = "x-mms-priority";
    private static final String[] ADDRESS_TYPES = { "to", "cc", "bcc" };

    // Set once the message has been validated for sending
    boolean iValidationDone;
    // Set on a message that replies to a received one
    boolean reply;

    // The address the message was created for
    private String iDestinationAddress;
    // The sender of a received message, null on a new one
    private String iFrom;
    /**
     * Milliseconds since the epoch; 0 means no time, and getTimestamp then returns null.
     */
    private long iTimestamp;
    /**
     * Cap on the summed content lengths of all parts; headers, addresses and subject do not count
     * toward it.
     */
    private int iMaxSize;
    /**
     * Running sum of the parts' getLength() values, kept by addMessagePart; it only grows, since
     * no method here removes parts.
     */
    private int iSize;
    /**
     * An empty value or "$" counts as no application in getAddress.
     */
    private String iReplyToAppID;
    private String iSubject;
    private String iStartContentId;
    /**
     * Null or the decimal text of a long, as setHeader checks.
     */
    private String iDeliveryTime;
    /**
     * Null, "high", "normal" or "low", as setHeader checks.
     */
    private String iPriority;
    // "to", "cc" and "bcc" addresses, in the order of ADDRESS_TYPES
    private Vector[] iAddresses = { new Vector(), new Vector(), new Vector() };
    /**
     * MessagePart objects in the order they were added, which serialize keeps.
     */
    private Vector iParts = new Vector();

    /**
     * A non-null aAddress goes through addAddress, so a malformed one throws
     * IllegalArgumentException here. deserialize passes null so that no "to" address is added
     * before the stored ones are read.
     */
    public MultipartMessageImpl(String aAddress, long aTimestamp, int aMaxSize) {
        iDestinationAddress = aAddress;
        iTimestamp = aTimestamp;
        iMaxSize = aMaxSize;
        if (aAddress != null) {
            addAddress("to", aAddress);
        }
    }

    String getDestinationAddress() {
        return iDestinationAddress;
    }

    String getReplyToAppID() {
        return iReplyToAppID;
    }

    void setReplyToAppID(String aAppID) {
        iReplyToAppID = aAppID;
    }

    int getNumberOfRecipients() {
        // Counts every to, cc and bcc entry, repeats included, since addAddress does not reject
        // duplicates.
        return iAddresses[0].size() + iAddresses[1].size() + iAddresses[2].size();
    }

    /**
     * The sender of a received message, with the application to reply to when it named one;
     * else the first "to" address, or null.
     */
    public String getAddress() {
        if (iFrom != null) {
            if (iReplyToAppID != null && iReplyToAppID.length() > 0 && !iReplyToAppID.equals("$")) {
                return iFrom + ":" + iReplyToAppID;
            }
            return iFrom;
        }
        // Without a sender, this is the first "to" address, which on a new message is the
        // constructor's address when one was given.
        return iAddresses[0].isEmpty() ? null : (String) iAddresses[0].firstElement();
    }

    public void setAddress(String aAddress) {
        // Adds rather than replaces, so repeated calls build up a list of "to" recipients.
        addAddress("to", aAddress);
    }

    public Date getTimestamp() {
        return iTimestamp == 0 ? null : new Date(iTimestamp);
    }

    public boolean addAddress(String aType, String aAddress) {
        if (!isValidAddress(aAddress)) {
            throw new IllegalArgumentException("Invalid address " + aAddress);
        }
        // typeIndex matches case-insensitively, so "To" and "TO" land in the same list; an unknown
        // or null type throws only after the address itself has passed its check.
        iAddresses[typeIndex(aType)].addElement(aAddress);
        // Always true; failures are reported by exception instead.
        return true;
    }

    /**
     * Null when there are none of the type.
     */
    public String[] getAddresses(String aType) {
        Vector addresses = iAddresses[typeIndex(aType)];
        if (addresses.isEmpty()) {
            return null;
        }
        // A new array on each call, so changing it leaves the stored list as it was.
        String[] result = new String[addresses.size()];
        addresses.copyInto(result);
        return result;
    }

    public void removeAddresses() {
        for (int i = 0; i < iAddresses.length; i++) {
            iAddresses[i].removeAllElements();
        }
    }

    private static int typeIndex(String aType) {
        for (int i = 0; i < ADDRESS_TYPES.length; i++) {
            if (ADDRESS_TYPES[i].equalsIgnoreCase(aType)) {
                return i;
            }
        }
        // Also reached for a null type, since equalsIgnoreCase(null) is false.
        throw new IllegalArgumentException("Invalid address type " + aType);
    }

    /**
     * mms:// then a phone number, an e-mail or IPv4 address or a short code, each optionally
     * followed by ":" and an application ID, or ":" and an application ID alone.
     */
    private static boolean isValidAddress(String aAddress) {
        if (aAddress == null || !aAddress.startsWith("mms://")) {
            return false;
        }
        String device = aAddress.substring(6);
        int colon = device.lastIndexOf(':');
        if (colon != -1) {
            String appID = device.substring(colon + 1);
            device = device.substring(0, colon);
            // The ID must be 1 to 32 ASCII letters, digits, dots or underscores.
            if (appID.length() == 0 || appID.length() > 32 || !consistsOf(appID, "._")) {
                return false;
            }
            if (device.length() == 0) {
                return true;
            }
        }
        int at = device.indexOf('@');
        // An '@' that is neither first nor last marks an e-mail address; beyond that, only spaces
        // are refused.
        if (at > 0 && at < device.length() - 1) {
            return device.indexOf(' ') == -1;
        }
        // One leading '+' is allowed, as in international phone numbers.
        if (device.startsWith("+")) {
            device = device.substring(1);
        }
        return device.length() > 0 && consistsOf(device, ".");
    }

    private static boolean consistsOf(String aValue, String aOthers) {
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            // The c < 128 test limits isLetterOrDigit to ASCII, so a letter such as 'ä' is
            // refused.
            if (!(c < 128 && Character.isLetterOrDigit(c)) && aOthers.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * @throws SizeExceededException if the message would grow past the device's maximum
     * @throws IllegalArgumentException if a part already has the content ID, or the device
     *         does not know the part's encoding
     */
    public void addMessagePart(MessagePart aPart) throws SizeExceededException {
        String encoding = aPart.getEncoding();
        // A null encoding is accepted; any other must be one that MMSConnectionSession knows.
        if (encoding != null && !MMSConnectionSession.isValidEncoding(encoding)) {
            throw new IllegalArgumentException("Unknown encoding " + encoding);
        }
        String contentID = aPart.getContentID();
        // Scans every existing part; content IDs are compared case-sensitively.
        for (int i = 0; i < iParts.size(); i++) {
            if (((MessagePart) iParts.elementAt(i)).getContentID().equals(contentID)) {
                throw new IllegalArgumentException("Content ID in use: " + contentID);
            }
        }
        // With iMaxSize 300000 and iSize 250000, a 50000-byte part fits exactly but a 50001-byte
        // one throws. Every check runs before any state changes, so a refused part leaves the
        // message as it was.
        if (iSize + aPart.getLength() > iMaxSize) {
            throw new SizeExceededException("Message larger than " + iMaxSize + " bytes");
        }
        iSize += aPart.getLength();
        iParts.addElement(aPart);
    }

    /**
     * Null when there are none.
     */
    public MessagePart[] getMessageParts() {
        // Null rather than an empty array when no part has been added.
        if (iParts.isEmpty()) {
            return null;
        }
        MessagePart[] parts = new MessagePart[iParts.size()];
        iParts.copyInto(parts);
        return parts;
    }

    public String getHeader(String aHeaderField) {
        // Header names match case-insensitively; only these two are known, and any other name
        // throws.
        if (DELIVERY_TIME.equalsIgnoreCase(aHeaderField)) {
            return iDeliveryTime;
        }
        if (PRIORITY.equalsIgnoreCase(aHeaderField)) {
            return iPriority;
        }
        throw new IllegalArgumentException("Unknown header " + aHeaderField);
    }

    /**
     * The delivery time is a time in milliseconds, the priority "high", "normal" or "low".
     */
    public void setHeader(String aHeaderField, String aHeaderValue) {
        if (DELIVERY_TIME.equalsIgnoreCase(aHeaderField)) {
            if (aHeaderValue != null) {
                try {
                    // Parsed only to check the text, which is then stored as given; a null value
                    // skips the check and clears the header.
                    Long.parseLong(aHeaderValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid delivery time " + aHeaderValue);
                }
            }
            iDeliveryTime = aHeaderValue;
        } else if (PRIORITY.equalsIgnoreCase(aHeaderField)) {
            // Values compare case-sensitively, so "High" is refused even though the header name
            // itself is matched without regard to case.
            if (aHeaderValue != null && !aHeaderValue.equals("high")
                    && !aHeaderValue.equals("normal") && !aHeaderValue.equals("low")) {
                throw new IllegalArgumentException("Invalid priority " + aHeaderValue);
            }
            iPriority = aHeaderValue;
        } else {
            throw new IllegalArgumentException("Unknown header " + aHeaderField);
        }
    }

    public String getStartContentId() {
        return iStartContentId;
    }

    public void setStartContentId(String aContentId) {
        // Not checked against the parts' content IDs.
        iStartContentId = aContentId;
    }

    public String getSubject() {
        return iSubject;
    }

    public void setSubject(String aSubject) {
        iSubject = aSubject;
    }

    byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null sender is written as the empty string, and deserialize reads it back as that
        // empty string, not as null.
        out.writeUTF(iFrom == null ? "" : iFrom);
        out.writeLong(iTimestamp);
        // These five fields are written in this order, each as a presence flag and then UTF text,
        // and deserialize reads them in the same sequence.
        String[] strings = { iReplyToAppID, iSubject, iStartContentId, iDeliveryTime, iPriority };
        for (int i = 0; i < strings.length; i++) {
            writeString(out, strings[i]);
        }
        // Each address type, to then cc then bcc, is written as a count followed by that many UTF
        // strings.
        for (int i = 0; i < iAddresses.length; i++) {
            out.writeInt(iAddresses[i].size());
            for (int a = 0; a < iAddresses[i].size(); a++) {
                out.writeUTF((String) iAddresses[i].elementAt(a));
            }
        }
        out.writeInt(iParts.size());
        for (int i = 0; i < iParts.size(); i++) {
            MessagePart part = (MessagePart) iParts.elementAt(i);
            byte[] content = part.getContent();
            // -1 stands for null content and is followed by no bytes, which lets deserialize tell
            // it apart from an empty part of length 0.
            out.writeInt(content == null ? -1 : content.length);
            if (content != null) {
                out.write(content);
            }
            writeString(out, part.getMIMEType());
            writeString(out, part.getContentID());
            writeString(out, part.getContentLocation());
            writeString(out, part.getEncoding());
        }
        return bytes.toByteArray();
    }

    static Message deserialize(byte[] aMessage, int aMaxSize) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(aMessage));
        String from = in.readUTF();
        // The timestamp is read inside the constructor call, right after the sender, matching the
        // write order; the null address skips the default "to" entry.
        MultipartMessageImpl msg = new MultipartMessageImpl(null, in.readLong(), aMaxSize);
        msg.iFrom = from;
        msg.iReplyToAppID = readString(in);
        msg.iSubject = readString(in);
        msg.iStartContentId = readString(in);
        msg.iDeliveryTime = readString(in);
        msg.iPriority = readString(in);
        for (int i = 0; i < msg.iAddresses.length; i++) {
            // Each count is read before its addresses, which are added directly and so skip the
            // syntax check in addAddress.
            for (int a = in.readInt(); a > 0; a--) {
                msg.iAddresses[i].addElement(in.readUTF());
            }
        }
        for (int i = in.readInt(); i > 0; i--) {
            int length = in.readInt();
            byte[] content = null;
            // A negative length restores null content; readFully throws EOFException if the bytes
            // run short.
            if (length >= 0) {
                content = new byte[length];
                in.readFully(content);
            }
            // Java evaluates arguments left to right, so the four reads return MIME type, content
            // ID, location and encoding in the order serialize wrote them. addMessagePart repeats
            // the encoding, duplicate-ID and aMaxSize checks, so a received message over aMaxSize
            // fails with SizeExceededException, which is an IOException.
            msg.addMessagePart(new MessagePart(content, readString(in), readString(in),
                    readString(in), readString(in)));
        }
        return msg;
    }

    private static void writeString(DataOutputStream aOut, String aValue) throws IOException {
        // A one-byte flag before each optional string lets null survive the round trip, unlike the
        // sender field.
        aOut.writeBoolean(aValue != null);
        if (aValue != null) {
            // writeUTF throws UTFDataFormatException for text over 65535 encoded bytes, which
            // bounds every string field.
            aOut.writeUTF(aValue);
        }
    }

    private static String readString(DataInputStream aIn) throws IOException {
        return aIn.readBoolean() ? aIn.readUTF() : null;
    }
}
