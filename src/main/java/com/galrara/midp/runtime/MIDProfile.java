package com.galrara.midp.runtime;

import com.galrara.j2me.Profile;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Profile determines which J2ME runtime to use.
 */

public final class MIDProfile extends Profile {

    // exiting is not permitted
    public void exit(int aCode) {
	// exit always throws, whatever the code.
	throw new SecurityException();
    }

    public InputStream getResourceAsStream(Class cls, String name) 
	throws IOException {
	// This relies on Adapter.S_INSTANCE being set.
	return Adapter.S_INSTANCE.getResourceAsStream(cls, name);
    }


    /**
     * This is the implementation of getRuntime in the Profile class.
     * @return instance of the MIDP runtime class.
     */
    public com.galrara.j2me.Runtime getRuntime() {
	// The runtime comes from a static field, not from the Adapter.
	return com.galrara.j2me.midp.runtimeV2.Runtime.RUNTIME;
    }

}
