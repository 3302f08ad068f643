package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.obex.HeaderSet;

/**
 * Superclass for all OBEX headers.
 */
abstract class Header {

    Object iRawValue;

    int iId;

    int iLength;

    /*
     * Header ID references begin here.
     *  Note: 0x30-0x3F are reserved for User Defined Header Identifiers.
     */

    /**
     * The connection ID of the current OBEX connection represented in a 4 byte
     * sequence.
     * 
     */
    protected static final int CONNECTION_ID_ID = 0xCB;

    /**
     * The body of the object represented as a ByteSequenceHeader.
     * 
     */
    protected static final int BODY_ID = 0x48;

    /**
     * The end of the body of the object represented as a ByteSequenceHeader.
     */
    protected static final int END_BODY_ID = 0x49;

    protected static final int AUTH_CHALLENGE_ID = 0x4D;

    protected static final int AUTH_RESPONSE_ID = 0x4E;

    /**
     * Start of the user defined header ID range, without the type bits.
     */
    protected static final int USER_ID_BEGIN_RANGE = 0x30;

    /**
     * End of the user defined header ID range, without the type bits.
     */
    protected static final int USER_ID_END_RANGE = 0x3F;

    /**
     * Used to check the type of a header, which is given by the top two bits
     * of its ID.
     */
    protected static final int TYPE_BITS_MASK = 0xC0;

    /**
     * Reads a header. Note it creates the header and uses the instance to
     * read the value
     * 
     */
    static Header read(final DataInput aInput) throws IOException {

        DEBUG.printlnVerbose("+  Header.read: ");
        Header newHeader = null;
        final int id = aInput.readUnsignedByte();
        DEBUG.printlnVerbose("+  Header.read: id: " + id
            + " id & TYPE_BITS_MASK : " + (id & TYPE_BITS_MASK));
        // The top two ID bits select the encoding: 0x00 Unicode, 0x40 byte sequence, 0x80 single
        // byte, 0xC0 four bytes.
        switch ((id & TYPE_BITS_MASK)) {
            case 0:
                DEBUG.printlnVerbose("+  Header.read: UnicodeHeader ");
                newHeader = new UnicodeHeader(id);
                break;

            case 64:
                DEBUG.printlnVerbose("+  Header.read: ByteSequenceHeader ");
                // Some byte sequence IDs need specialised parsing; any other ID gets a plain
                // ByteSequenceHeader.
                switch (id) {
                    case HeaderSet.TIME_ISO_8601:
                        DEBUG.printlnVerbose("+  Header.read: TIME_ISO_8601");
                        newHeader = new TimeISO8601();
                        break;

                    case AUTH_CHALLENGE_ID:
                        DEBUG
                            .printlnVerbose("+  Header.read: AUTH_CHALLENGE_ID");
                        newHeader = new AuthenticationChallenge();
                        break;
                    case AUTH_RESPONSE_ID:
                        DEBUG.printlnVerbose("+  Header.read: AUTH_RESPONSE_ID");
                        newHeader = new AuthenticationResponse();
                        break;

                    case HeaderSet.TYPE:
                        DEBUG.printlnVerbose("+  Header.read: ASCIIHeader");
                        newHeader = new ASCIIHeader(id);
                        break;

                    default:
                        DEBUG.printlnVerbose("+  Header.read: new ByteSequenceHeader");
                        newHeader = new ByteSequenceHeader(id);
                }
                break;
            case 128:
                DEBUG.printlnVerbose("+  Header.read: ByteHeader ");
                newHeader = new ByteHeader(id);
                break;

            case 192:
                DEBUG.printlnVerbose("+  Header.read: FourByteHeader ");
                newHeader = (id == HeaderSet.TIME_4_BYTE) ? new FourByteTimeHeader(id) : new FourByteHeader(id);
                break;
        }

        // The header instance parses its own value, so the ID byte must already be consumed before
        // this call.
        newHeader.iRawValue = newHeader.readValue(aInput);
        DEBUG.printlnVerbose("- Header.read");
        return newHeader;
    }

    /**
     * Factory method for creating the correct type of header given a value
     * object
     * 
     * @param aHeaderID
     *            header ID
     * @param aValue
     *            header value
     * @return correct concrete header class
     */
    static Header makeHeader(final int aHeaderID, final Object aValue) {
        Header newHeader = null;
        DEBUG.printlnVerbose("+  Header.makeHeader");
        // Chooses the concrete class from the ID's type bits and rejects a value whose Java type
        // does not match that encoding.
        switch ((aHeaderID & TYPE_BITS_MASK)) {
            case 0:
                DEBUG.printlnVerbose("+  Header.makeHeader UnicodeHeader");
                if (!(aValue instanceof String)) {
                    throw new IllegalArgumentException();
                }
                newHeader = new UnicodeHeader(aHeaderID, (String) aValue);
                break;

            case 64:
                DEBUG.printlnVerbose("+  Header.makeHeader ByteSequenceHeader");
                switch (aHeaderID) {
                    case HeaderSet.TIME_ISO_8601:
                        DEBUG.printlnVerbose(" aHeaderID = TIME_ISO_8601");
                        if (!(aValue instanceof Calendar)) {
                            throw new IllegalArgumentException();
                        }
                        newHeader = new TimeISO8601((Calendar) aValue);
                        break;

                    default:
                        // For an ID that is not special, a String becomes an ASCII header and a
                        // byte array a byte sequence; any other type is rejected.
                        if (aValue instanceof String) {
                            DEBUG.printlnVerbose(" aHeaderID = ASCIIHeader");
                            newHeader = new ASCIIHeader(aHeaderID,
                                (String) aValue);
                            break;
                        }
                        if (!(aValue instanceof byte[])) {
                            DEBUG
                                .println("make Header !(aValue instanceof byte[])");
                            throw new IllegalArgumentException();
                        }
                        DEBUG.printlnVerbose(" aHeaderID = new ByteSequenceHeader");
                        newHeader = new ByteSequenceHeader(aHeaderID,
                            (byte[]) aValue);
                }
                break;

            case 128:
                DEBUG.printlnVerbose("+  Header.makeHeader ByteHeader");
                if (!(aValue instanceof Byte)) {
                    throw new IllegalArgumentException();
                }
                newHeader = new ByteHeader(aHeaderID, (Byte) aValue);
                break;

            case 192:
                DEBUG.printlnVerbose("+  Header.makeHeader FourByteHeader");
                // This ID takes a Calendar, sent as seconds since 1 January 1970.
                if (aHeaderID == HeaderSet.TIME_4_BYTE) {
                    if (!(aValue instanceof Calendar)) {
                        throw new IllegalArgumentException();
                    }
                    final Date date =((Calendar)aValue).getTime();
                    final Long longObject = new Long(date.getTime() / 1000);
                    newHeader = new FourByteTimeHeader(aHeaderID, longObject);
                    
                } else {
                    if (!(aValue instanceof Long)) {
                        throw new IllegalArgumentException();
                    }
                    final Long longObject = (Long) aValue;
                    final long value = longObject.longValue();
                    // The value must fit in an unsigned 32 bit field, 0 to 4294967295.
                    if (value < 0L || value > 0xFFFFFFFFL) {
                        throw new IllegalArgumentException();
                    }
                    newHeader = new FourByteHeader(aHeaderID, longObject);
                }
        }
        DEBUG.printlnVerbose("+  Header.makeHeader");
        return newHeader;
    }

    Header(final int aId) {
        this(aId, 0);
    }

    Header(final int aId, final int aLength) {
        this(aId, aLength, null);
    }

    Header(final int aId, final int aLength, final Object aValue) {
        iId = aId;
        iLength = aLength;
        iRawValue = aValue;
    }

    /**
     * Returns the raw value of this header
     * 
     * @return header value
     */
    protected Object getValue() {
        // Returns the stored value, or null if none was set or read.
        if (iRawValue != null) {
            return iRawValue;
        }
        return null;
    }

    /**
     * Returns the length of this header
     * 
     * @return length of this header
     */
    final int getLength() {
        return iLength;
    }

    /**
     * Read the header value
     * 
     * @return The header value as an raw Object.
     */
    abstract Object readValue(final DataInput aInput) throws IOException;

    /**
     * Write the header value
     */
    abstract void writeValue(final DataOutput aOutput) throws IOException;

    /**
     * Writes the Id of this header, and then writes the value for this header.
     */
    final void write(final DataOutput aOutput) throws IOException {
        DEBUG.println("+ Header Write iId: " + iId);
        // The ID goes first so a reader can choose the header type before parsing the value.
        aOutput.writeByte(iId);
        writeValue(aOutput);
        DEBUG.println("- Header Write : ");
    }

    /**
     * Checks to see if any of the header IDs, have the type of value they
     * should have.
     * 
     * @param aHeaderID
     *            the header ID to check
     * @param aHeaderValue
     *            the header value to check
     * @throws IllegalArgumentException
     *             if the value and ID were incompatible
     */
    static void ensureValidHeader(final int aHeaderID,
            final Object aHeaderValue) throws IllegalArgumentException {
        DEBUG.println("ensureValidHeader +");
        // A null value is not checked, because setHeader treats null as removing the header.
        if (aHeaderValue != null) {
            switch (aHeaderID) {
                // String Values
                case HeaderSet.NAME:
                case HeaderSet.TYPE:
                case HeaderSet.DESCRIPTION:
                    if (!(aHeaderValue instanceof String)) {
                        throw new IllegalArgumentException();
                    }
                    break;

                // Long values
                case HeaderSet.LENGTH:
                case HeaderSet.COUNT:
                    if (!(aHeaderValue instanceof Long)) {
                        throw new IllegalArgumentException();
                    }
                    // Same unsigned 32 bit range as makeHeader enforces.
                    if (((Long) aHeaderValue).longValue() < 0L
                            || ((Long) aHeaderValue).longValue() > 0xFFFFFFFFL) {
                        throw new IllegalArgumentException();
                    }
                    break;

                // Calendar values
                case HeaderSet.TIME_ISO_8601:
                case HeaderSet.TIME_4_BYTE:
                    if (!(aHeaderValue instanceof Calendar)) {
                        throw new IllegalArgumentException();
                    }
                    break;

                // ByteArray values
                case HeaderSet.TARGET:
                case HeaderSet.HTTP:
                case HeaderSet.WHO:
                case HeaderSet.APPLICATION_PARAMETER:
                case HeaderSet.OBJECT_CLASS:
                    if (!(aHeaderValue instanceof byte[])) {
                        throw new IllegalArgumentException();
                    }
                    break;
            }
            // User defined byte sequence headers must hold byte arrays.
            if ((aHeaderID >= 0x70) && (aHeaderID <= 0x7F)) {
                if (!(aHeaderValue instanceof byte[])) {
                    throw new IllegalArgumentException();
                }
            }
        }
        DEBUG.println("- ensureValidHeader");

    }

    /**
     * Ensures that aHeaderID is valid (either one that is defined within this
     * class or a user defined header ID. If it is not then an
     * IllegalArgumentException is thrown to indicate the error.
     * 
     * @param aHeaderID
     *            the header ID to check
     * @return the same aHeaderID passed in.
     */
    static int ensureHeaderID(final int aHeaderID) {
        // Listed IDs are accepted as is; any other ID must fall in the user defined range once its
        // type bits are removed.
        switch (aHeaderID) {
            case HeaderSet.TYPE:
            case HeaderSet.NAME:
            case HeaderSet.LENGTH:
            case HeaderSet.TIME_ISO_8601:
            case HeaderSet.TIME_4_BYTE:
            case HeaderSet.TARGET:
            case HeaderSet.HTTP:
            case Header.BODY_ID:
            case Header.END_BODY_ID:
            case HeaderSet.WHO:
            case HeaderSet.APPLICATION_PARAMETER:
            case HeaderSet.OBJECT_CLASS:
            case Header.CONNECTION_ID_ID:
            case Header.AUTH_RESPONSE_ID:
            case Header.AUTH_CHALLENGE_ID:
            case HeaderSet.COUNT:
            case HeaderSet.DESCRIPTION:
                break;
            default:
                // The mask applied to the header below, removes the top two bits,
                // which indicate what type of header it is.
                final int idWithoutType = (aHeaderID & (~TYPE_BITS_MASK));
                if ((idWithoutType < Header.USER_ID_BEGIN_RANGE)
                        || (idWithoutType > Header.USER_ID_END_RANGE)) {
                    throw new IllegalArgumentException();
                }
        }
        return aHeaderID;
    }
}
