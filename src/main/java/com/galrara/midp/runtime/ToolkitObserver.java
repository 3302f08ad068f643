package com.galrara.midp.runtime;

//
// Interface for objects that monitor the Toolkit.  These are notified when the Toolkit is being
// destroyed
//
public interface ToolkitObserver
{
	//
	// Notification that the Toolkit is being destroyed
	//
	void destroyNotify( );
}
