package com.nokia.javax.wireless.messaging;

import javax.wireless.messaging.MessagePart;

/** Interface that defines the parameters for the initialization of the MessagePart object
 * 
 */

public interface MessagePartFactory{
    /**
     * 
     * @param aContent byte array containing the contents of the message part. 
     * @param aMimeType The MIME type for the content
     * @param aContentID An optional contentID for the part.  It can be
     * null if not required.
     * @param aContentLocation Optional contentLocation for the part.  It can be
     * null if not required.  In case of data contained in parts not needed
     * immediately this can be a URL at which the data is available.  For more
     * details on Content Location, please refer to relevant WSP specifications
     * @param aEncoding The value of the encoding header
     * @return the initialized message part
     */
    public MessagePart initializeMessagePart(byte[] aContent, String aMimeType, String aContentID, String aContentLocation, String aEncoding);
}
