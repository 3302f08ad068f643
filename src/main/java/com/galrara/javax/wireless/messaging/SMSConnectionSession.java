package com.galrara.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

public final class SMSConnectionSession extends ConnectionSessionBase {
	// Load the native messaging library
	static
	    {
	    VmPort.getInstance().System_loadLibrary("j9_23_wma");
		}
	//
	// This class is singleton
	//

	private static SMSConnectionSession sSMSConnectionSession;

	private BlockingOperation iServiceCentreOperation = new BlockingOperation();

	private String iServiceCentreNum;

	private SMSConnectionSession() {
	}

	public static synchronized SMSConnectionSession getSession() {
		if (sSMSConnectionSession == null) {
			sSMSConnectionSession = new SMSConnectionSession();
		}
		return sSMSConnectionSession;
	}

	/**
	 * Starts a native query and blocks until serviceCentreNumCallback completes the operation; the
	 * outer lock allows only one query at a time.
	 */
	public String getServiceCentreNum() {
		synchronized (iServiceCentreOperation.getLock()) {
			synchronized (iServiceCentreOperation) {
				_getServiceCentreNum(iNativeSessionHandle);
				iServiceCentreOperation.waitForCompletion();
			}
			// Fail if the native request failed
			NativeError.check(iServiceCentreOperation.getResult());
			// Treat an empty number as no number
			if (null == iServiceCentreNum || 0 == iServiceCentreNum.length()) {
				iServiceCentreNum = null;
			}
			return iServiceCentreNum;
		}
	}

	// The result is delivered through serviceCentreNumCallback
	private native void _getServiceCentreNum(int aSessionHandle);

	/**
	 * Called from native code with the query status and number; it must store the number before
	 * notifying, since the waiting thread reads it right after.
	 */
	private void serviceCentreNumCallback(int aStatus, String aSmsc) {
		// store and proceed with notifying thread
		iServiceCentreNum = aSmsc;
		iServiceCentreOperation.notifyCompleted(aStatus);
	}

	protected native int _createPeer(int aCommsServerHandle, int aMIDletSuiteID, int aSuiteIncarnation);
}
