/*
 * Abstract bridge from the MIDP runtime classes to the host runtime. Static helpers in this
 * package, such as MIDletSuiteAMS and MIDProfile, call through S_INSTANCE for application, suite,
 * permission and drive information. The one concrete method lazily builds a single
 * SystemEventDistributor and reuses it.
 */
package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.Application;
import com.galrara.j2me.midp.runtimeV2.LegacyPluginAdapter;

import java.io.IOException;
import java.io.InputStream;

public abstract class Adapter {

    /**
     * Cached distributor; null until getSystemEventDistributor first runs.
     */
    protected SystemEventDistributor iSystemEventDistributor;

    /**
     * Null until a subclass assigns it, so the static helpers that read it throw
     * NullPointerException if called before then.
     */
    static protected Adapter S_INSTANCE;

    abstract protected void ensureConnectionAccess(String uri);

    abstract protected void ensurePermission(String permission,
					     String operation,
					     String[] args)
	throws SecurityException;

    abstract protected void ensureConnectionPermission(String uri,
						       String permission,
						       String operation,
						       String[] args)
	throws SecurityException;

    abstract protected Application getCurrentApplication();

    abstract protected LegacyPluginAdapter getLegacyPluginAdapter();

    abstract protected String getMIDletSuiteName();

    abstract protected String getProtectionDomain();

    abstract protected InputStream getResourceAsStream(Class cls, String name)
        throws IOException;

    abstract protected com.galrara.j2me.Runtime getRuntime();

    abstract protected Application getApplicationByUid(int appID);

    abstract protected int getMIDletSuiteId();


    abstract protected int getMIDletSuiteIncarnation();


    abstract protected int driveForRoot(String root);


    
    abstract protected boolean driveAccessible(int drv);


    
    abstract protected String rootForDrive(int drv);


    
    abstract protected int pathAccess(int drv, String nativePath);

    abstract protected String[] rootDirectoryList(int drv);


    
    abstract protected String mapPath(int drv, String nativePath);
    

    abstract protected boolean isTrustedMIDletSuite();

    protected SystemEventDistributor getSystemEventDistributor() {

        // Not synchronized here; callers going through MIDletSuiteAMS are serialized by its static
        // synchronized method, so two first calls there cannot build two distributors.
        if (iSystemEventDistributor == null) {
	    iSystemEventDistributor = 
		new SystemEventDistributor(getLegacyPluginAdapter());
	}

	return iSystemEventDistributor;
    }
}
