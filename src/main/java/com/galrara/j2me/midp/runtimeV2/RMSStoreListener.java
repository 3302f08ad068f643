package com.galrara.j2me.midp.runtimeV2;

/**
 * Listener on a Store.
 */
final class RMSStoreListener implements MailBoxListener {
    
    // The RMS which owns the store
    private RMS iRMS;
    
    // The Store that this listener listens to
    private Store iStore;
    
    /**
     * Constructs the mail box listener.
     * 
     * @param aRMS the RMS which owns the store
     * @param aStore the store the listener listens to
     */
    RMSStoreListener(RMS aRMS, Store aStore) {
        iRMS = aRMS;
        iStore = aStore;
    }
    
    /**
     * Called when there is new mail.  It passes the mail on to the RMS
     * together with the store.
     * 
     * @param aMail the mail
     * @return always false
     */
    public boolean newMail(Mail aMail) {
        // The store is passed along so the RMS can tell which of its stores the mail came from.
        // The result is always false, whatever the RMS does with the mail.
        iRMS.mail(iStore, aMail);
        return false;
    }
    
}
