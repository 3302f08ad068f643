package com.nokia.javax.wireless.messaging;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.DatagramConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.SizeExceededException;

/**
 * Client-mode MMS connection: it only sends, and receive and setMessageListener always throw
 * IOException.
 */
public class MMSClientConnectionImpl extends DatagramConnectionEndPoint implements MessageConnection {
    //---------------------------------------------------------------------
	// Fields
    //---------------------------------------------------------------------
    // Uri to connect with
    protected String iUri;
    // Permission manager, needed for checking permissions
    protected PermissionManager iPermissionManager;
    
	//---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------
	public MMSClientConnectionImpl(ConnectionSession aSession, PermissionManager aPermissionManager, 
            String aUri, URI aNativeUri, int aMode)
         throws IOException {
         super(aSession, aNativeUri, aMode);
         
         iUri = aUri;
         iPermissionManager = aPermissionManager;
     }

	//---------------------------------------------------------------------
	// MessageConnection methods
	//---------------------------------------------------------------------
    public Message newMessage(String aType) {
        // A null or any other type fails the equals test and ends up in the exception; new
        // messages get timestamp 0 and the session's maximum MMS size.
        if ("multipart".equals(aType)) {
            // Connection is in Client Mode, the connection's uri is used
            // as the message address.
            return new MultipartMessageImpl(iUri, 0, MMSConnectionSession.getMMSMaxSize());
        } else {
            throw new IllegalArgumentException("Unrecognized type " + aType);        	
        }
    }

    /**
     * Same as newMessage(String), but the caller chooses the destination address.
     */
    public Message newMessage(String aType, String aAddress) {
        if ("multipart".equals(aType)) {
            return new MultipartMessageImpl(aAddress, 0, MMSConnectionSession.getMMSMaxSize());
        } else {
            throw new IllegalArgumentException("Unrecognized type " + aType);        	
        }
    }

    /**
     * The order matters: validation runs before the message is marked as not eligible for replies,
     * and then it is sent.
     */
    public void send(Message aMsg) throws IOException, InterruptedIOException{
        // Check the state of the connection
        ensureOpen();
        // Check the message
        MultipartMessageImpl mMsg = validateMessage(aMsg);
        // Specific validation for the Client Message
        validateClientMessage(mMsg);

        // Send
        sendMessage(mMsg);
    }

    protected void sendMessage(MultipartMessageImpl mMsg)
            throws IOException{

        // Serialize the message
        byte[] bMsg = mMsg.serialize();

        // The permission check uses the recipient count of the validated message, and it runs
        // after serialization.
        iPermissionManager.checkSendPermission(mMsg.getNumberOfRecipients());

        // Locks are taken in the order write lock, write operation, close lock; the connection is
        // checked again under the close lock, so a concurrent close cannot come between the check
        // and the native send.
        synchronized (iWriteOperation.getLock()) {
            // Need to synchronize, because another Thread might have called close()
            // while we didn't hold a lock
            synchronized(iWriteOperation) {
                // Check that the stream has not been closed in the meantime
                synchronized(iCloseOperation.getLock()) {
                    // Send the packet to the server
                    ensureOpen();
                    int status = _send(iNativePeerHandle, bMsg, 0, bMsg.length,
                                               mMsg.getAddress());
                    // A failing immediate status throws before the thread waits for completion.
                    checkError(status);
                    // Blocks until the asynchronous write reports completion; its result is
                    // checked after the inner locks are released.
                    iWriteOperation.waitForCompletion();
                }
            }
            // Handle probable errors
            checkError(iWriteOperation.getResult());
        }
    }

    public void setMessageListener(MessageListener aListener)
            throws IOException {
        throw new IOException("Not allowed in client mode");
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("Not allowed in client mode");
    }

    /**
     * Always 1, whatever message is passed.
     */
    public int numberOfSegments(Message aMessage) {
        // For MMS, numberOfSegments should be 1.
        return 1;
    }

    //---------------------------------------------------------------------
    // MessageConnection helper methods
    //---------------------------------------------------------------------

    protected MultipartMessageImpl validateMessage(Message aMsg) throws IOException{
        if (aMsg == null) {
            throw new NullPointerException("The message to be sent is null");
        }
        
        // The message must be of type MultipartMessageImpl.
        MultipartMessageImpl mMsg;
        // A message of another implementation becomes an IllegalArgumentException instead of a
        // ClassCastException.
        try { 
           mMsg = (MultipartMessageImpl)aMsg;
        }
        catch (ClassCastException e) { 
            throw new IllegalArgumentException("The message to be sent with this connection can only be a MultipartMessage"); 
        }
        
            
        // Build a copy of a message that has not been validated yet
        if(!mMsg.iValidationDone) {
            MultipartMessageImpl cloneMsg = new MultipartMessageImpl(mMsg.getDestinationAddress(),
                    (mMsg.getTimestamp() == null? 0 : mMsg.getTimestamp().getTime()), 
                    MMSConnectionSession.getMMSMaxSize());
            cloneAddresses("to", cloneMsg, mMsg);
            cloneAddresses("bcc", cloneMsg, mMsg);
            cloneAddresses("cc", cloneMsg, mMsg);
            cloneMsg.setHeader("x-mms-delivery-time", mMsg.getHeader("x-mms-delivery-time"));
            cloneMsg.setHeader("x-mms-priority", mMsg.getHeader("x-mms-priority"));            
            cloneMessageParts(cloneMsg, mMsg);
            cloneMsg.setStartContentId(mMsg.getStartContentId());
            cloneMsg.setSubject(mMsg.getSubject());
        }
        
        // If there aren't any receivers, throw exception
        if (isEmpty(mMsg.getAddresses("to")) &&
            isEmpty(mMsg.getAddresses("bcc")) &&
            isEmpty(mMsg.getAddresses("cc"))) {
            throw new IllegalArgumentException("The message does not have "
                    + "any destination recipients set");    
        }
        
        // A reply may not carry a delivery time; a reply-to ID that is null, empty or "$" (the
        // mark set on client-mode sends) is rejected.
        if(mMsg.reply) {
            // This is a reply message, check if it is eligible to be replied to
            // and clear the delivery time header.
            mMsg.setHeader("x-mms-delivery-time", null);
            if (mMsg.getReplyToAppID() == null || 
                    (mMsg.getReplyToAppID() != null && 
                     (mMsg.getReplyToAppID().length()== 0  || mMsg.getReplyToAppID().equals("$")))) {
                throw new IllegalArgumentException("This is a message to which a reply can not be made");
            }
            // Keep only the single destination address
            String dest = mMsg.getAddress();
            mMsg.removeAddresses();
            mMsg.setAddress(dest);
        }
        
        return mMsg;
    }

    /**
     * A null address list copies nothing.
     */
    private void cloneAddresses(String aAddrType,MultipartMessageImpl aDest, MultipartMessageImpl aSource) {
        String [] addresses = aSource.getAddresses(aAddrType);
        if (addresses != null) {
            for (int i = 0; i < addresses.length ; i++)
            	aDest.addAddress(aAddrType, addresses[i]);
        }
        
    }
    
    /**
     * Each part is rebuilt from its content, MIME type, content ID, location and encoding.
     */
    private void cloneMessageParts(MultipartMessageImpl aDest, MultipartMessageImpl aSource) 
                                                            throws SizeExceededException {
        MessagePart [] parts = aSource.getMessageParts();
        if (parts != null) {
            for (int i = 0; i < parts.length ; i++) {
                MessagePart part = parts[i];
                // Create a new message part and add it to the clone message
                MessagePart clonePart = new MessagePart(part.getContent(),
                                                        part.getMIMEType(),
                                                        part.getContentID(),
                                                        part.getContentLocation(),
                                                        part.getEncoding());

                aDest.addMessagePart(clonePart);
            }
        }
    }

    /**
     * Marks the message with "$" so it cannot be replied to; validateMessage rejects replies to
     * such messages.
     */
    private void validateClientMessage(MultipartMessageImpl aMsg) {
        // Set the ReplyToAppID to "$".
        // In effect we are saying that this message is not eligible to be
        // replied to.
        aMsg.setReplyToAppID("$");
    }

    private boolean isEmpty(String[] aAddresses)
    {       
       // Null and zero-length arrays are treated alike.
       if (aAddresses == null || aAddresses.length == 0)
          return true;
       return false;
    }
}
