/*
 * JSR-205 API (javax.wireless.messaging), which no registry serves: one part of a multipart
 * message, with the checks the specification puts on it. Only the members that the runtime and
 * its applications call.
 */
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] iContent;
    private final String iMIMEType;
    private final String iContentID;
    private final String iContentLocation;
    private final String iEncoding;

    /**
     * @throws IllegalArgumentException if the MIME type or the content ID is null, or the content
     *         ID or the content location has other characters than US-ASCII
     */
    public MessagePart(byte[] aContents, String aMIMEType, String aContentID,
            String aContentLocation, String aEncoding) throws SizeExceededException {
        // This stub never throws SizeExceededException, unlike JSR 205, whose constructor throws
        // it for contents larger than the device supports for a part.
        if (aMIMEType == null) {
            throw new IllegalArgumentException("No MIME type");
        }
        if (aContentID == null) {
            throw new IllegalArgumentException("No content ID");
        }
        checkASCII(aContentID);
        checkASCII(aContentLocation);
        iContent = aContents;
        iMIMEType = aMIMEType;
        iContentID = aContentID;
        iContentLocation = aContentLocation;
        iEncoding = aEncoding;
    }

    private static void checkASCII(String aValue) {
        for (int i = 0; aValue != null && i < aValue.length(); i++) {
            if (aValue.charAt(i) > 127) {
                throw new IllegalArgumentException("Not US-ASCII: " + aValue);
            }
        }
    }

    public byte[] getContent() {
        return iContent;
    }

    public int getLength() {
        return iContent == null ? 0 : iContent.length;
    }

    public String getMIMEType() {
        return iMIMEType;
    }

    public String getContentID() {
        return iContentID;
    }

    public String getContentLocation() {
        return iContentLocation;
    }

    public String getEncoding() {
        return iEncoding;
    }
}
