package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.Application;

/**
 * Static access to the MIDlet suite information held by the Adapter.
 */

public final class MIDletSuiteAMS {

    /**
     * Return the current application
     * @return Application
     */    
    public static Application getCurrentApplication() {

	// Every method here delegates to Adapter.S_INSTANCE without caching, so S_INSTANCE must be set
	// first.
	return Adapter.S_INSTANCE.getCurrentApplication();
    }

    public static int getMIDletSuiteId() {

	return Adapter.S_INSTANCE.getMIDletSuiteId();
    }
    
    public static int getMIDletSuiteIncarnation() {

        return Adapter.S_INSTANCE.getMIDletSuiteIncarnation();
        
    }
    
    /**
     * detect whether the MIDlet suite is trusted
     */
    public static boolean isTrustedMIDletSuite() {
	return Adapter.S_INSTANCE.isTrustedMIDletSuite();
    }

    /**
     * initialize the system event distributor if needed
     * and return the single instance of the singleton.
     */
    public static synchronized SystemEventDistributor getSystemEventDistributor() {
	
	// The class-level lock keeps the Adapter's lazy creation from making two distributors when
	// called through here.
	return Adapter.S_INSTANCE.getSystemEventDistributor();
    }

    public static String getMIDletSuiteName() {
	return Adapter.S_INSTANCE.getMIDletSuiteName();
    }

    public static String getProtectionDomain() {
	return Adapter.S_INSTANCE.getProtectionDomain();
    }

    public static Application getApplicationByUid(int aUid) {
	
	return Adapter.S_INSTANCE.getApplicationByUid(aUid);
    }


}
