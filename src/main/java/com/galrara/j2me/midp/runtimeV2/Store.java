/*
 * Describes one record store of a suite: its vendor, suite, name, path, data size, quota and
 * whether it is local, all fixed at construction. It forwards opening, closing, deletion and each
 * record change to the RMS it was made with, passing itself so the RMS can tell stores apart.
 * Opening sets the listener and mode first, and closing clears the listener. Both addresses are
 * set later through their setters and start as null.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.midp.rm.StoreListener;

/**
 * A record store of a suite, as the RMS service knows it: where it lives, its limits, and who
 * is told of its records.
 */
final class Store implements com.galrara.j2me.framework.service.midp.rm.Store {
    private RMS iRMS;
    private String iVendor;
    private String iSuite;
    private String iName;
    private String iPath;
    private int iDataSize;
    private int iQuota;
    private boolean iLocal;
    private boolean iWriteable;
    private String iAddress;
    private String iRemoteAddress;
    private StoreListener iListener;

    Store(RMS aRMS, String aVendor, String aSuite, String aName, String aPath,
            int aDataSize, int aQuota, boolean aLocal) {
        iRMS = aRMS;
        iVendor = aVendor;
        iSuite = aSuite;
        iName = aName;
        iPath = aPath;
        iDataSize = aDataSize;
        iQuota = aQuota;
        iLocal = aLocal;
    }

    public String getName() {
        return iName;
    }

    public String getSuite() {
        return iSuite;
    }

    public String getVendor() {
        return iVendor;
    }

    public String getPath() {
        return iPath;
    }

    public int getDataSize() {
        return iDataSize;
    }

    public int getQuota() {
        return iQuota;
    }

    public void setMode(boolean aWriteable) {
        iWriteable = aWriteable;
    }

    public boolean isLocal() {
        return iLocal;
    }

    /**
     * The listener is told of the records that other runtimes change until the store closes.
     */
    public void opened(StoreListener aListener, boolean aWriteable) {
        // The listener and mode are stored before the RMS is told, so getListener already returns
        // the new listener while iRMS.opened and addListener run.
        iListener = aListener;
        iWriteable = aWriteable;
        iRMS.opened(this);
        // A null listener still opens the store but does not register it with the RMS for other
        // runtimes' changes.
        if (aListener != null) {
            iRMS.addListener(this);
        }
    }

    public void closed() {
        // The store leaves the RMS's listeners before its listener is cleared, and the RMS learns
        // of the close last; removal runs even when opened was given no listener.
        iRMS.removeListener(this);
        iListener = null;
        iRMS.closed(this);
    }

    public void deleted() {
        iRMS.deleted(this);
    }

    public void recordAdded(int aIndex) {
        // The index is passed on unchanged, alongside this store as the key.
        iRMS.recordAdded(this, aIndex);
    }

    public void recordChanged(int aIndex) {
        iRMS.recordChanged(this, aIndex);
    }

    public void recordDeleted(int aIndex) {
        iRMS.recordDeleted(this, aIndex);
    }

    StoreListener getListener() {
        // Null before opened, after closed, or when opened was given no listener.
        return iListener;
    }

    String getAddress() {
        return iAddress;
    }

    void setAddress(String aAddress) {
        iAddress = aAddress;
    }

    String getRemoteAddress() {
        return iRemoteAddress;
    }

    void setRemoteAddress(String aRemoteAddress) {
        iRemoteAddress = aRemoteAddress;
    }
}
