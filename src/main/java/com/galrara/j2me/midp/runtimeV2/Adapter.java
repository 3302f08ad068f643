/*
 * Binds the runtime adapter to one MIDlet suite: security, drive and path queries go to the
 * suite's Security object, suite facts come from the MIDletSuite, and application lookups go
 * through the AMS. Connection permission checks add a shutdown mode: once a security dialog is
 * dismissed, the current application is shut down, and that check and every later one throws
 * SecurityException after a one-second pause.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.io.InputStream;

final class Adapter extends com.galrara.midp.runtime.Adapter {
    private AMS iAMS;
    private MIDletSuite iMIDletSuite;
    private Security iSecurity;
    private LegacyPluginAdapter iLegacyPluginAdapter;
    private boolean iShutDown;

    Adapter(AMS aAMS, PostOffice aPostOffice, MIDletSuite aMIDletSuite) {
        iAMS = aAMS;
        iMIDletSuite = aMIDletSuite;
        // Security is fetched once here, so every later check uses this same object.
        iSecurity = iMIDletSuite.getSecurity();
        iLegacyPluginAdapter = new LegacyPluginAdapter(iAMS, aPostOffice, aMIDletSuite);
        // Registers this as the shared instance, replacing any adapter constructed before it.
        Adapter.S_INSTANCE = this;
    }

    protected void ensureConnectionAccess(String aURI) {
        iSecurity.ensureConnectionAccess(aURI);
    }

    protected void ensureConnectionPermission(String aURI, String aPermission, String aOperation, String[] aArgs) throws SecurityException {
        // Checked first so that, once shut down, no further permission check reaches Security.
        shutdownMode(aPermission);
        try {
            iSecurity.ensureConnectionPermission(new URI(aURI), aPermission, aOperation, aArgs);
        }
        catch (SecurityDialogDismissed x) {
            iAMS.getCurrentApplication().shutdown();            
            iShutDown = true;
            shutdownMode(aPermission);
        }
    }

    private void shutdownMode(String aPermission) throws SecurityException {
        if (iShutDown) {
            try {
                // Delays the refusal by one second; any throwable from sleeping, interruption
                // included, is ignored so the exception below is still thrown.
                Thread.sleep(1000L);
            }
            catch (Throwable x) {
            }
            throw new SecurityException("Permission = " + aPermission);
        }
    }

    protected void ensurePermission(String aPermission, String aOperation, String[] aArgs) throws SecurityException {
        iSecurity.ensurePermission(aPermission, aOperation, aArgs);
    }

    protected Application getCurrentApplication() {
        // The cast throws ClassCastException if the AMS holds an application of another type.
        return (Application)iAMS.getCurrentApplication();
    }

    protected Application getApplicationByUid(int aUid) {
        return (Application)iAMS.getApplicationByUid(aUid);
    }

    protected int getMIDletSuiteId() {
        return iMIDletSuite.getId();
    }

    protected int getMIDletSuiteIncarnation() {
        return iMIDletSuite.getIncarnation();
    }

    protected InputStream getResourceAsStream(Class aClass, String aName) throws IOException {
        return iMIDletSuite.getResourceAsStream(aClass, aName);
    }

    protected com.galrara.j2me.Runtime getRuntime() {
        return Runtime.RUNTIME;
    }

    protected int driveForRoot(String aRoot) {
        return iSecurity.driveForRoot(aRoot);
    }

    protected boolean driveAccessible(int aDrive) {
        return iSecurity.driveAccessible(aDrive);
    }

    protected String rootForDrive(int aDrive) {
        return iSecurity.rootForDrive(aDrive);
    }

    protected int pathAccess(int aDrive, String aPath) {
        return iSecurity.pathAccess(aDrive, aPath);
    }

    protected String[] rootDirectoryList(int aDrive) {
        return iSecurity.rootDirectoryList(aDrive);
    }
    
    protected String mapPath(int aDrive, String aPath)
    {
    	return iSecurity.mapPath(aDrive, aPath);
    }

    protected boolean isTrustedMIDletSuite() {
        return iMIDletSuite.isTrusted();
    }

    protected LegacyPluginAdapter getLegacyPluginAdapter() {
        return iLegacyPluginAdapter;
    }

    protected String getMIDletSuiteName() {
        return iMIDletSuite.getName();
    }

    protected String getProtectionDomain() {
        return iMIDletSuite.getProtectionDomain();
    }
}
