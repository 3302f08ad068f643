/*
 * Models the OBEX Connect request packet: one constructor builds an outgoing request from version,
 * flags, maximum packet length and headers, the other creates a blank one that read fills from a
 * stream. Both read and write handle the same fixed seven-byte prefix, followed by the header set
 * whose byte count is the packet length minus that prefix.
 */
package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

final class ConnectRequest extends Request {

    private int iVersion;

    private int iFlags;

    private int iMaxPacketLength;

    /**
     * Opcode 1 byte, length 2, version 1, flags 1, maximum packet length 2: 1+2+1+1+2 = 7.
     */
    private static final int HEADER_LENGTH = 7;

    ConnectRequest(final int aMaxLength, final int aVersion,
            final int aFlags, final int aMaxPacketLength,
            final RequestHeaders aHeaders) throws IOException {
        // 0x80 is the OBEX Connect opcode
        super(aMaxLength, OBEXConnection.CONNECT, null,
                aHeaders);
        iVersion = aVersion;
        iFlags = aFlags;
        iMaxPacketLength = aMaxPacketLength;
    }

    /**
     * Leaves version and flags at 0 until read replaces them.
     */
    ConnectRequest(final int aMaxLength, final int aOperation,
            final int aMaxPacketLength) {
        super(aMaxLength, aOperation);
        iMaxPacketLength = aMaxPacketLength;
    }

    int getFlags() {
        return iFlags;
    }

    int getMaxPacketLength() {
        return iMaxPacketLength;
    }

    int getVersion() {
        return iVersion;
    }

    /**
     * Reads a Connect Request packet.
     */
    protected void read(final DataInput aInput) throws IOException {
        DEBUG.println("+++ConnectRequest.read+++");
        // Reading starts at the length field, so the stream must already be past the opcode byte.
        iLength = readLength(aInput);
        DEBUG.println("iLength: " + iLength);
        iVersion = aInput.readUnsignedByte();
        DEBUG.println("iVersion: " + iVersion);
        iFlags = aInput.readUnsignedByte();
        DEBUG.println("iFlags: " + iFlags);
        iMaxPacketLength = aInput.readUnsignedShort();
        DEBUG.println("iMaxPacketLength: " + iMaxPacketLength);
        iHeaders = new RequestHeaders();
        // Headers take the bytes after the fixed prefix: a length of 12 leaves 12 - 7 = 5 bytes of
        // headers.
        iHeaders.read(aInput, iLength - getHeaderLength());
        DEBUG.println("---ConnectRequest.read---");
    }

    protected void write(final DataOutput aOutput) throws IOException {
        DEBUG.println("+++ConnectRequest.write+++");
        aOutput.writeByte(iOperation);
        DEBUG.println("iOperation: " + iOperation);
        aOutput.writeShort(iLength);
        DEBUG.println("iLength: " + iLength);
        aOutput.writeByte(iVersion);
        DEBUG.println("iVersion: " + iVersion);
        aOutput.writeByte(iFlags);
        DEBUG.println("iFlags: " + iFlags);
        aOutput.writeShort(iMaxPacketLength);
        DEBUG.println("iMaxPacketLength: " + iMaxPacketLength);
        iHeaders.write(aOutput);
        DEBUG.println("---ConnectRequest.write---");
    }

    protected int getHeaderLength() {
        return HEADER_LENGTH;
    }

}
