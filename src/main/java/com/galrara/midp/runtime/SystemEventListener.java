package com.galrara.midp.runtime;

//
// Interface through which event notifications are delivered 
//
public interface SystemEventListener
{
	//
	// Process an event.  The returned value is not used by the distributor
	//
	int handleEvent( final SystemEvent aEvent );
}
