/*
 * Stand-in phone: a mail between the runtime and the phone's system AMS. The runtime writes
 * mails in one form (strings as little-endian UTF-16, the body unsized) and reads them in
 * another (strings as big-endian UTF-16, the body sized); this class speaks both.
 */
package device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Mail {
    public static final int REPLY = 1;
    public static final int ERROR = 2;

    public final int iFlags;
    public final String iTo;
    public final String iFrom;
    public final String iSubject;
    public final byte[] iBody;

    public Mail(int aFlags, String aTo, String aFrom, String aSubject, byte[] aBody) {
        iFlags = aFlags;
        iTo = aTo;
        iFrom = aFrom;
        iSubject = aSubject;
        iBody = aBody != null ? aBody : new byte[0];
    }

    /**
     * Reads a mail as the runtime writes it.
     */
    public static Mail parse(byte[] aBytes) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(aBytes));
        int flags = input.readInt();
        String to = readString(input);
        String from = readString(input);
        String subject = readString(input);
        byte[] body = new byte[input.available()];
        input.readFully(body);
        return new Mail(flags, to, from, subject, body);
    }

    private static String readString(DataInputStream aInput) throws IOException {
        char[] chars = new char[aInput.readInt()];
        for (int i = 0; i < chars.length; i++) {
            int low = aInput.readUnsignedByte();
            chars[i] = (char) (low | aInput.readUnsignedByte() << 8);
        }
        return new String(chars);
    }

    /**
     * Writes this mail as the runtime reads it.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(iFlags);
            for (String s : new String[] {iTo, iFrom, iSubject}) {
                output.writeInt(s.length());
                output.writeChars(s);
            }
            output.writeInt(iBody.length);
            output.write(iBody);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The answer to this mail, sent back to its sender under the same subject.
     */
    public Mail reply(byte[] aBody, boolean aError) {
        return new Mail(REPLY | (aError ? ERROR : 0), iFrom, iTo, iSubject, aBody);
    }

    public boolean isError() {
        return (iFlags & ERROR) != 0;
    }

    /**
     * A string as the runtime's services write them: a little-endian 16-bit length, then
     * little-endian UTF-16 units.
     */
    public static String readServiceString(DataInputStream aInput) throws IOException {
        int low = aInput.readUnsignedByte();
        char[] chars = new char[low | aInput.readUnsignedByte() << 8];
        for (int i = 0; i < chars.length; i++) {
            low = aInput.readUnsignedByte();
            chars[i] = (char) (low | aInput.readUnsignedByte() << 8);
        }
        return new String(chars);
    }

    public DataInputStream body() {
        return new DataInputStream(new ByteArrayInputStream(iBody));
    }
}
