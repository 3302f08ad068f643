/*
 * Models the OBEX Connect response packet, with version, flags and maximum packet length between
 * the fixed fields and the headers. The first constructor builds a response with given headers,
 * the second a header-less one of exactly seven bytes, and the third a blank one that read fills
 * from the stream. read and write use the same field order, so a written packet reads back field
 * for field.
 */
package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

final class ConnectResponse extends Response {

    /**
     * Response code 1, length 2, version 1, flags 1, maximum packet length 2, totalling 7 bytes.
     */
    private static final int HEADER_LENGTH = 7;

    private int iVersion;

    private int iFlags;

    private int iMaxPacketLength;

    ConnectResponse(final int aMaxLength, final int aResponseCode,
            final int aVersion, final int aFlags, final int aMaxPacketLength,
            final Header aConnectionIdHeader, final ResponseHeaders aHeaders)
            throws IOException {
        super(aMaxLength, aResponseCode, aConnectionIdHeader, aHeaders);
        iVersion = aVersion;
        iFlags = aFlags;
        iMaxPacketLength = aMaxPacketLength;
    }

    ConnectResponse(final int aMaxLength, final int aResponseCode,
            final int aVersion, final int aFlags, final int aMaxPacketLength) {
        super(aMaxLength, aResponseCode);
        // No headers follow, so the packet length is just the fixed prefix.
        iLength = HEADER_LENGTH;
        iVersion = aVersion;
        iFlags = aFlags;
        iMaxPacketLength = aMaxPacketLength;
        iHeaders = new ResponseHeaders(0);
    }

    ConnectResponse(final int aMaxLength) {
        super(aMaxLength);
        // The local maximum is kept only until read overwrites it with the peer's value.
        iMaxPacketLength = aMaxLength;
    }

    int getVersion() {
        return iVersion;
    }

    int getFlags() {
        return iFlags;
    }

    int getMaxPacketLength() {
        return iMaxPacketLength;
    }

    protected void read(final DataInput aInput) throws IOException {
        DEBUG.printlnVerbose("++++Connect response.read:++++");
        // Unlike the request, the response reads its own code byte before the length.
        iResponseCode = aInput.readUnsignedByte();
        DEBUG.printlnVerbose("iResponseCode: " + iResponseCode);
        iLength = readLength(aInput);
        DEBUG.printlnVerbose("iLength: " + iLength);
        iVersion = aInput.readUnsignedByte();
        DEBUG.printlnVerbose("iVersion: " + iVersion);
        iFlags = aInput.readUnsignedByte();
        DEBUG.printlnVerbose("iFlags: " + iFlags);
        // Held in a local so the log can show the old and new values before the field is replaced.
        final int remoteMax = aInput.readUnsignedShort();
        DEBUG.printlnVerbose(" iMaxPacketLength: " + iMaxPacketLength
            + " remoteMaxPacket: " + remoteMax);
        DEBUG.printlnVerbose(" iMaxPacketLength: " + iMaxPacketLength
            + " remoteMaxPacket: " + remoteMax);
        iMaxPacketLength = remoteMax;
        DEBUG.printlnVerbose("setting iMaxPacketLength: " + iMaxPacketLength);
        iHeaders = new ResponseHeaders(iResponseCode);
        // A packet length of 7 leaves a header byte count of 7 - 7 = 0.
        iHeaders.read(aInput, iLength - HEADER_LENGTH);
        DEBUG.printlnVerbose("---Connect response.read:----");
    }

    protected void write(final DataOutput aOutput) throws IOException {
        DEBUG.printlnVerbose("++++Connect response.write:++++");
        DEBUG.printlnVerbose("iResponseCode: " + iResponseCode);
        aOutput.writeByte(iResponseCode);
        DEBUG.printlnVerbose("iLength: " + iLength);
        aOutput.writeShort(iLength);
        DEBUG.printlnVerbose("iVersion: " + iVersion);
        aOutput.writeByte(iVersion);
        DEBUG.printlnVerbose("iFlags: " + iFlags);
        aOutput.writeByte(iFlags);
        DEBUG.printlnVerbose("iMaxPacketLength: " + iMaxPacketLength);
        // writeShort keeps only the low 16 bits, matching the two bytes read takes back.
        aOutput.writeShort(iMaxPacketLength);
        iHeaders.write(aOutput);
        DEBUG.printlnVerbose("---Connect response.write:---");
    }

    protected int getHeaderLength() {
        return HEADER_LENGTH;
    }
}
