/*
 * Process-wide session for CBS message connections, created lazily on the first request and backed
 * by the native messaging library that is loaded when the class initializes.
 */
package com.galrara.javax.wireless.messaging;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;

public final class CBSConnectionSession extends ConnectionSessionBase
	{
	// Load the native messaging library
	static
		{
		VmPort.getInstance()
				.System_loadLibrary("j9_23_wma");
		}
	//
	// This class is singleton
	//

	private static CBSConnectionSession sCBSConnectionSession;

	/**
	 * Synchronized on the class, so concurrent first calls still create only one session.
	 */
	public static synchronized CBSConnectionSession getSession()
		{
		if (sCBSConnectionSession == null)
			{
			sCBSConnectionSession = new CBSConnectionSession();
			}
		return sCBSConnectionSession;
		}

	protected native int _createPeer(int aCommsServerHandle, int aMIDletSuiteID, int aSuiteIncarnation);
	}
