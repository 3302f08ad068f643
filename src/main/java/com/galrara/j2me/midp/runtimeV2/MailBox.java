package com.galrara.j2me.midp.runtimeV2;

/**
 * The mail that reaches one address. A mail goes first to a thread waiting in getMail(true),
 * then to the listener; a mail the listener keeps, or any mail of a box without a listener, is
 * queued for getMail.
 */
final class MailBox {
    private final String iAddress;
    private final MessageQueue iQueue = new MessageQueue();
    private MailBoxListener iListener;
    // Mails in iQueue that no waiter has claimed.
    private int iQueued;
    // Threads in getMail(true) that found nothing queued.
    private int iWaiters;

    MailBox(String aAddress) {
        iAddress = aAddress;
    }

    void setListener(MailBoxListener aListener) {
        iListener = aListener;
    }

    /**
     * A waiting reader is served first, and the listener is never told of that mail. Because
     * iQueued is not raised, no later getMail can take the mail the waiter has claimed.
     */
    void newMail(Mail aMail) {
        synchronized (this) {
            if (iWaiters > 0) {
                iWaiters--;
                iQueue.enqueue(aMail);
                return;
            }
        }
        // The listener is called outside the lock, so it may itself use this box.
        MailBoxListener listener = iListener;
        if (listener != null && !listener.newMail(aMail)) {
            return;
        }
        // Reached when there is no listener or the listener returns true.
        synchronized (this) {
            iQueued++;
            iQueue.enqueue(aMail);
        }
    }

    /**
     * @param aWait whether to wait for a mail when none is queued
     * @return the oldest mail, null if there is none and aWait is false
     */
    Mail getMail(boolean aWait) {
        // Each mail is counted once, either as queued or as owed to a waiter, so one dequeue
        // matches one enqueue.
        synchronized (this) {
            if (iQueued > 0) {
                iQueued--;
            } else if (aWait) {
                iWaiters++;
            } else {
                return null;
            }
        }
        // Blocks outside this box's lock, so that newMail can hand the mail over.
        return (Mail) iQueue.dequeue();
    }
}
