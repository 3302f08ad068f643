/*
 * JSR-205 API (javax.wireless.messaging), which no registry serves: a multimedia message of
 * parts with "to", "cc" and "bcc" addresses, a subject and headers. Only the members that the
 * runtime and its applications call.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    boolean addAddress(String aType, String aAddress);

    String[] getAddresses(String aType);

    void removeAddresses();

    void addMessagePart(MessagePart aPart) throws SizeExceededException;

    MessagePart[] getMessageParts();

    String getHeader(String aHeaderField);

    void setHeader(String aHeaderField, String aHeaderValue);

    String getStartContentId();

    void setStartContentId(String aContentId);

    String getSubject();

    void setSubject(String aSubject);
}
