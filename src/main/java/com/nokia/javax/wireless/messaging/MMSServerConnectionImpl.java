package com.nokia.javax.wireless.messaging;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.util.BlockingOperation;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;

/**
 * Server-mode connection; a background thread delivers MessageListener notifications so they do
 * not run on the caller's thread.
 */
public class MMSServerConnectionImpl extends MMSClientConnectionImpl implements Runnable {

    // The MessageListener for the connection
    private MessageListener iListener;
    // The thread for handling the MessageListener callback
    private Thread iListenerExecutor;
    // The operation to wake up iListenerExecutor
    private BlockingOperation iListenerExecutorOperation;
    // Message counter
    private int iMessagesOnQueue;
    // Counter for notifications to be made to the listener
    private int iListenerNotificationsToMake;
    // The ID of this appplication
    private String iAppID;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------
    public MMSServerConnectionImpl(ConnectionSession aSession, PermissionManager aPermissionManager,
           String aUri, String aAppID, int aMode)
           throws IOException {
        // The application ID is the native URI and later the reply-to ID of sent messages.
        super(aSession, aPermissionManager, aUri, new URI(aAppID), aMode);

        iAppID = aAppID;
        // Prepare for using MMS's MessageListener
        iListenerExecutorOperation = new BlockingOperation();
        // Create a thread for handling the MessageListener
        iListenerExecutor = new Thread(this);
        // Started in the constructor; the thread exits only once the state becomes CLOSED.
        iListenerExecutor.start();
    }

    //---------------------------------------------------------------------
    // MessageConnection methods
    //---------------------------------------------------------------------
    public Message newMessage(String aType)
    {
        // The address is left null, to be set when the server replies to a client.
        if ("multipart".equals(aType))
        {
            // The receiver address will be set later on, when the server party
            // replies to the client party.
            return new MultipartMessageImpl(null, 0, MMSConnectionSession.getMMSMaxSize());
        }
        else
        {
            throw new IllegalArgumentException("Unrecognized type " + aType);
        }
    }

    public Message newMessage(String aType, String aAddress)
    {
        if ("multipart".equals(aType))
        {
            return new MultipartMessageImpl(aAddress, 0, MMSConnectionSession.getMMSMaxSize());
        }
        else
        {
            throw new IllegalArgumentException("Unrecognized type " + aType);
        }
    }

    /**
     * The reply-to ID is set after validation, so the reply check in validateMessage sees the
     * value the message arrived with.
     */
    public void send(Message aMsg) throws IOException, InterruptedIOException
    {
        MultipartMessageImpl mMsg = validateMessage(aMsg);

        // Replies to this message go to this application
        mMsg.setReplyToAppID(iAppID);

        // Do the actual sending
        sendMessage(mMsg);
    }

    //---------------------------------------------------------------------
    // MessageConnection methods for handling the MessageListener
    //---------------------------------------------------------------------
    public void close() throws IOException
    {
        // Wakes the executor thread so it can see the closed state and exit.
        super.close();
        // wake up listeners checker thread
        iListenerExecutorOperation.notifyCompleted();
    }

    public void setMessageListener(MessageListener aListener)
            throws IOException
    {
        // Check that the Connection is open
        ensureOpen();
        // Need to synchronize in order to be able to edit the operation state
        synchronized (iListenerExecutorOperation)
        {
            iListener = aListener;
            // If there is a real listener, update the state if needed
            if (aListener != null)
            {
                // Get the amount of notifications to be made, wake up
                // listenerExecutor thread
                iListenerNotificationsToMake = iMessagesOnQueue;
                iListenerExecutorOperation.notifyCompleted();
            }
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        iPermissionManager.checkReceivePermission();
        Message rMsg;
        // Need to synchronize, because another Thread might have called close()
        // while we didn't hold a lock
        byte[] msg; 
        synchronized (iReadOperation.getLock()) {
           synchronized(iReadOperation){
           // A pending close counts as closed too.
           if( iState == CLOSED  || iState == PENDING_CLOSED  ){
               throw new IOException( CLOSED_MSG );
           }
           
            // Check if there are unhandled messages on the queue
            if (iMessagesOnQueue == 0) {
                // Wait for new message
                iReadOperation.waitForCompletion();
                // A failed read result throws here, before any message is retrieved.
                checkError(iReadOperation.getResult());
            }
            
            // Checked again because the connection may have been closed while waiting.
            if( iState == CLOSED  || iState == PENDING_CLOSED  ){
                throw new IOException( CLOSED_MSG );
            }
            
            // Call the function responsible for retrieving the message in raw form
            msg = MMSConnectionSession.retrieveMessage(iNativePeerHandle);
            // Parse the message and create a message object out of it
            rMsg = MultipartMessageImpl.deserialize(msg, MMSConnectionSession.getMMSMaxSize());
            // Remove one message from the queue
            iMessagesOnQueue--;
        }
        } 
        // Return
        return rMsg;
    }

    /**
     * Called with the number of newly arrived messages, or a negative error status.
     */
    protected void readCompleteCallback(int aStatus)
    {
        // Handle the MessageListener related stuff in the listenerExecutor
        // Thread
        synchronized (iListenerExecutorOperation)
        {
            // Only a non-negative status changes the counters; an error is only passed on to the
            // read operation.
            if (aStatus >= 0)
            {
                iListenerNotificationsToMake += aStatus;
                // receive takes messages off the count under the read operation's lock
                synchronized (iReadOperation) {
                    iMessagesOnQueue += aStatus;
                }
                // The executor is woken only when a listener is set; otherwise the count waits
                // until setMessageListener.
                if (iListener != null)
                {
                    iListenerExecutorOperation.notifyCompleted();
                }
            }
        }

        synchronized (iReadOperation) {
            // Handle the IO related stuff in the main thread
            iReadOperation.notifyCompleted(aStatus);
        }
    }

    //---------------------------------------------------------------------
    // Runnable methods
    //---------------------------------------------------------------------
    public void run()
    {
        // Each pass exits if the connection is closed, sends every pending notification, and then
        // sleeps until it is woken again.
        while (true)
        {
            synchronized (iCloseOperation.getLock())
            {
                if (iState == CLOSED)
                {
                    return;
                }
            }
            synchronized (iListenerExecutorOperation.getLock())
            {
                synchronized (iListenerExecutorOperation)
                {
                    if (iListener != null)
                    {
                        while (iListenerNotificationsToMake > 0)
                        {
                            // The listener is called while the operation lock is held, so counter
                            // updates from other threads wait until it returns.
                            iListener.notifyIncomingMessage(this);
                            iListenerNotificationsToMake--;
                        }
                    }
                    // Sleeps only after all pending notifications are sent; close, a new listener
                    // or new messages wake it.
                    iListenerExecutorOperation.waitForCompletion();
                }
            }
        }
    }
}
