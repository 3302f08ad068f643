/*
 * Keeps one lazily created MMS session for the whole process: it loads the native library, reads
 * the maximum message size once at construction, and passes encoding checks and message retrieval
 * to native code. Looking up the service centre is asynchronous: retrieveMMSC makes a native
 * request and blocks until MMSCCallback stores the address and completes the shared blocking
 * operation.
 */
package com.nokia.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;
import com.galrara.util.BlockingOperation;

public final class MMSConnectionSession extends ConnectionSessionBase
{

    // the singleton MMSConnectionSession object
    private static MMSConnectionSession sMMSConnectionSession = null;
    // the operation of retrieving the MMSC
    private BlockingOperation iServiceCentreBlockOperation;
    
    private String iMMSC;

    private int iMMSMaxSize = 0;

    private MMSConnectionSession()
    {
        iServiceCentreBlockOperation = new BlockingOperation();
        // Read only once here; maxMMSSize and getMMSMaxSize return this cached value.
        iMMSMaxSize = _maxMMSSize(iNativeSessionHandle);
    }

    static
    {
        VmPort.getInstance()
                .System_loadLibrary("j9_23_jcfwma20");
    }

    /**
     * Synchronized on the class, so threads racing on the first call still create only one
     * session.
     */
    public static synchronized MMSConnectionSession getSession()
    {
        if (sMMSConnectionSession == null)
        {
            sMMSConnectionSession = new MMSConnectionSession();
        }
        return sMMSConnectionSession;
    }

    static int getMMSMaxSize()
    {
        return getSession().maxMMSSize();
    }
    
    static boolean isValidEncoding(String encoding){
        return getSession().validateEncoding(encoding);
    }


    public static String getMMSC()
    {
        return getSession().retrieveMMSC();
    }
    
    static byte[] retrieveMessage(int aNativePeerHandle)
    {
        return getSession()._retrieveMessage( aNativePeerHandle );
    }

    protected native int _createPeer(int aCommsServerHandle, int aMIDletSuiteID,
            int aSuiteIncarnation);

    String retrieveMMSC()
    {

        // request the MMSC and wait for the callback
        synchronized (iServiceCentreBlockOperation.getLock())
        {
            // The request and the wait happen inside the operation's monitor, so each call waits
            // for its own completion.
            synchronized (iServiceCentreBlockOperation)
            {
                _getMMSC( iNativeSessionHandle );
                iServiceCentreBlockOperation.waitForCompletion();
            }
            // An empty address becomes null, so callers get null for both "" and no address.
            if (null == iMMSC || 0 == iMMSC.length())
            {
                iMMSC = null;
            }
            return iMMSC;
        }
    }
    
    private void MMSCCallback(int aStatus, String aMMSc)
    {
        // The address is stored before completion is signalled, so the thread waiting in
        // retrieveMMSC reads the new value when it resumes.
        iMMSC = aMMSc;
        iServiceCentreBlockOperation.notifyCompleted(aStatus);
    }

    boolean validateEncoding(String encoding){
        return _isValidEncoding(iNativeSessionHandle, encoding);
    }
    
    int maxMMSSize()
    {
        return iMMSMaxSize;
    }
    
    private native void _getMMSC(int aNativeSessionHandle);
    
    private native int _maxMMSSize(int aNativeSessionHandle);
      
    native byte[] _retrieveMessage(int aNativePeerHandle);
    
    private native boolean _isValidEncoding( int aNativeSessionHandle, String encoding);

}
