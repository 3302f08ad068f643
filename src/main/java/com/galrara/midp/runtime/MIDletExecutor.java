package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.Application;

import java.util.Hashtable;

/**
 * An index of MIDlet Instances by application.
 */

public final class MIDletExecutor {

    public static Hashtable INSTANCE_TABLE = new Hashtable();

    /**
     * Return the MIDletInstance of the current application, creating
     * it on first use.
     */
    public static synchronized MIDletInstance getCurrentMIDlet() {

        // force threads to return the same MIDletInstance
	Application app = MIDletSuiteAMS.getCurrentApplication();
	
	// Entries are keyed by Application. This class only adds entries, so one MIDletInstance stays
	// per application.
	MIDletInstance value = (MIDletInstance)INSTANCE_TABLE.get(app);
	 
	if (value == null) {
	    // The instance is created lazily on the first lookup for an application.
	    value = new MIDletInstance(app);
            
            INSTANCE_TABLE.put(app, value);
        }
	
	return value;

    }

}
