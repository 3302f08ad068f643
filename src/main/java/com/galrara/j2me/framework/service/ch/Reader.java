/*
 * Decoder for the content-handler service's little-endian binary messages. Each message starts
 * with Format.MAGIC and a four-byte type; the public result and header methods check these and
 * then decode the body. The property methods read a two-byte property id followed by its value. A
 * single cursor, iOffset, walks the buffer forward and is shared by every call, so callers must
 * read properties in the order they were written. Each primitive read first checks the remaining
 * length and throws IOException rather than running past the end.
 */
package com.galrara.j2me.framework.service.ch;

import java.io.IOException;
import java.util.Vector;

public final class Reader {
    /**
     * aBytes must be non-null; the array is kept without copying, its length is captured once, and
     * the cursor starts at zero.
     */
    public Reader(byte[] aBytes) {
        iBytes = aBytes;
        iLength = aBytes.length;
    }

    /**
     * Expects a content-handler header followed by exactly one handler record, and any trailing
     * bytes are left unread.
     */
    public CH readContentHandler() throws IOException {
        CH rResult = null;
        readHeader(Format.T_CONTENT_HANDLER);
        rResult = readContentHandler(new CH());
        return rResult;
    }

    public CH[] readHandlerQueryResult() throws IOException {
        CH[] rResult = null;
        readHeader(Format.T_HANDLER_QUERY_RESULT);
        Vector handlers = new Vector();
        // Records follow back to back until the buffer is used up; a partial record at the end
        // throws.
        while (iOffset < iLength)
            handlers.addElement(readContentHandler(new CH()));

        int length = handlers.size();
        rResult = new CH[length];
        for (int i=0; i<length; ++i)
            rResult[i] = (CH)handlers.elementAt(i);
        return rResult;
    }

    public String[] readPropertyQueryResult() throws IOException {
        String[] rResult = null;
        readHeader(Format.T_PROPERTY_QUERY_RESULT);
        rResult = readStringList();
        return rResult;
    }

    public int readRequestHeader() throws IOException {
        int rResult = 0;
        readHeader(Format.T_REQUEST);
        return rResult;
    }

    public int readResponseHeader() throws IOException {
        int rResult = 0;
        readHeader(Format.T_RESPONSE);
        return rResult;
    }

    /**
     * A flag is encoded as a bare property id with no value. If present it means true and the id
     * is consumed; if absent the method returns false without moving the cursor.
     */
    public boolean readFlag(int aPropertyId) throws IOException {
        boolean rResult = false;
        rResult = optionalPropertyId(aPropertyId);
        return rResult;
    }

    /**
     * This property is required, so a mismatched id throws after its two bytes have been consumed.
     */
    public int readIntProperty(int aPropertyId) throws IOException {
        int rResult = 0;
        ensurePropertyId(aPropertyId);
        rResult = readInt();
        return rResult;
    }

    public String readStringProperty(int aPropertyId) throws IOException {
        String rResult = null;
        ensurePropertyId(aPropertyId);
        rResult = readString();
        return rResult;
    }

    public String[] readStringListProperty(int aPropertyId) throws IOException {
        String[] rResult = null;
        ensurePropertyId(aPropertyId);
        rResult = readStringList();
        return rResult;
    }

    /**
     * Optional properties peek at the next id; when it differs, nothing is consumed and null is
     * returned, so the next read sees the same bytes.
     */
    public byte[] readOptionalBinaryProperty(int aPropertyId) throws IOException {
        byte[] rResult = null;
        if (optionalPropertyId(aPropertyId))
            rResult = readBinary();
        return rResult;
    }

    public char[] readOptionalCharsProperty(int aPropertyId) throws IOException {
        char[] rResult = null;
        if (optionalPropertyId(aPropertyId))
            rResult = readChars();
        return rResult;
    }

    public String readOptionalStringProperty(int aPropertyId) throws IOException {
        String rResult = null;
        if (optionalPropertyId(aPropertyId))
            rResult = readString();
        return rResult;
    }

    public String[] readOptionalStringListProperty(int aPropertyId) throws IOException {
        return readOptionalStringListProperty(aPropertyId, null);
    }

    /**
     * aDefault comes back unchanged when the property is absent; for example, passing new
     * String[0] yields an empty array instead of null.
     */
    public String[] readOptionalStringListProperty(int aPropertyId, String[] aDefault) throws IOException {
        String[] rResult = aDefault;
        if (optionalPropertyId(aPropertyId))
            rResult = readStringList();
        return rResult;
    }

    /**
     * Field order here is the wire order. The id, name and version are required, then come the
     * optional authority, access list, actions, suffixes and types, any number of locale blocks,
     * and a closing NULL id of 0. Optional lists that are absent stay null.
     */
    private CH readContentHandler(CH c) throws IOException {
        c.iAppID = readStringProperty(Property.CH_ID);
        c.iName = readStringProperty(Property.CH_NAME);
        c.iVersion = readStringProperty(Property.CH_VERSION);
        c.iAuthority = readOptionalStringProperty(Property.CH_AUTHORITY);
        c.iAccessAllowed = readOptionalStringListProperty(Property.ACCESS_LIST);
        c.iActions = readOptionalStringListProperty(Property.ACTION_LIST);
        c.iSuffixes = readOptionalStringListProperty(Property.SUFFIX_LIST);
        c.iTypes = readOptionalStringListProperty(Property.TYPE_LIST);
        readLocalNames(c);
        readNullProperty();
        return c;
    }
    
    /**
     * Property ids are two unsigned bytes, low byte first.
     */
    private int readPropertyId() throws IOException { return readShort(); }
        
    // Binary data is stored padded: the aligned length is skipped, only length bytes are returned
    private byte[] readBinary() throws IOException {
        // Example: alignedLength 8 and length 5 return 5 bytes and advance the cursor 8 past the
        // two length fields, 16 bytes in all.
        int alignedLength = readInt();
        int length = readInt();
        ensureBytes(alignedLength);
        // This check runs after ensureBytes, which has already rejected a negative or oversized
        // alignedLength.
        if (length < 0 || length > alignedLength)
            throw new IOException("Bad binary length: " + length);
        byte[] buffer = new byte[length];
        System.arraycopy(iBytes, iOffset, buffer, 0, length);
        iOffset += alignedLength;
        return buffer;
    }

    private char[] readChars() throws IOException {
        // A two-byte count of 0 to 65535 is followed by that many two-byte units, low byte first.
        // For example, 02 00 41 00 42 00 reads as the chars 'A' and 'B'. The whole run is checked
        // up front, so a short buffer throws before any char is read.
        int length = readShort();
        ensureBytes(length * 2);
        char[] buffer = new char[length];
        for (int i=0; i<length; ++i)
            buffer[i] = (char)(readShort() & 0xffff);
        return buffer;
    }

    private String readString() throws IOException {
        String rResult = null;
        rResult = new String(readChars());
        return rResult;
    }

    private String[] readStringList() throws IOException {
        String[] rResult = null;
        int length = readInt();
        // Each string needs at least its two-byte count, so more entries than half the remaining
        // bytes cannot fit; for example, 10 bytes left allow at most 5. This rejects a huge count
        // before the array is allocated.
        if (length < 0 || length > (iLength - iOffset) / 2)
            throw new IOException("Bad list length: " + length);
        rResult = new String[length];
        for (int i=0; i<length; ++i)
            rResult[i] = readString();
        return rResult;
    }

    /**
     * Consumes the magic and the type, and a wrong type throws with both values in the message.
     */
    private void readHeader(int aType) throws IOException {
        readMagic();
        int type = readInt();
        if (type != aType)
            throw new IOException("Bad type: Expected " + aType + " but got " + type);
    }

    /**
     * The cursor advances as it compares, so after a failure it sits just past the first
     * mismatching byte.
     */
    private void readMagic() throws IOException {
        int length = Format.MAGIC.length;
        ensureBytes(length);
        for (int i=0; i<length; ++i)
            if (iBytes[iOffset++] != Format.MAGIC[i])
                throw new IOException("Bad Magic Number");
    }

    private void ensureBytes(int aNBytes) throws IOException {
        // Comparing against iLength - iOffset instead of iOffset + aNBytes cannot overflow an int,
        // and negative counts are rejected too.
        if (aNBytes < 0 || aNBytes > iLength - iOffset)
            throw new IOException("Unexpected end of input");
    }

    /**
     * Always consumes two bytes, even when the id does not match.
     */
    private void ensurePropertyId(int p) throws IOException {
        int id = readPropertyId();
        if (id != p)
            throw new IOException("Bad property id: expected " + p + " but got " + id);
    }

    private boolean optionalPropertyId(int aPropertyId) throws IOException {
        boolean rResult = false;
        // Peeks without calling readShort so that a mismatch leaves the cursor untouched; with
        // fewer than two bytes left, the property counts as absent instead of throwing.
        if (iOffset + 2 <= iLength) {
            int id = (iBytes[iOffset] & 0xff) | ((iBytes[iOffset + 1] & 0xff) << 8);
            if (id == aPropertyId) {
                rResult = true;
                iOffset += 2;
            }
        }
        return rResult;
    }

    private void readLocalNames(CH aCH) throws IOException {
        LocalActionNameTable table = new LocalActionNameTable();
        aCH.iLocalNames = table;
        // Each block is LOCAL_ACTION_NAMES, then a required LOCALE string, then a required
        // ACTION_LIST. The loop stops at the first other id, and the CH always gets a table, which
        // is empty when there are no blocks.
        while (optionalPropertyId(Property.LOCAL_ACTION_NAMES)) {
            String locale = readStringProperty(Property.LOCALE);
            String[] names = readStringListProperty(Property.ACTION_LIST);
            table.addLocalNames(locale, names);
        }
    }

    private void readNullProperty() throws IOException { ensurePropertyId(Property.NULL); }
        
    private int readShort() throws IOException {
        ensureBytes(2);
        // Java evaluates operands left to right, so the first byte read is the low byte; the
        // result lies in 0 to 65535 and is never negative.
        return (iBytes[iOffset++] & 0xff) | ((iBytes[iOffset++] & 0xff) << 8);
    }

    private int readInt() throws IOException {
        ensureBytes(4);
        // Same little-endian order over four bytes. A last byte of 0x80 or more sets the sign bit
        // and gives a negative int, which the length checks reject.
        return (iBytes[iOffset++] & 0xff) | ((iBytes[iOffset++] & 0xff) << 8) | ((iBytes[iOffset++] & 0xff) << 16) | ((iBytes[iOffset++] & 0xff) << 24);
    }

    private byte[] iBytes;
    private int    iLength;
    /**
     * Index of the next unread byte; it only ever moves forward.
     */
    private int    iOffset;
}
