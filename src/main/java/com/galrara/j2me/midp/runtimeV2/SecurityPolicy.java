package com.galrara.j2me.midp.runtimeV2;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.j2me.net.URI;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.util.AsyncExecutor;
import com.galrara.midp.util.Future;

import java.util.Hashtable;

/**
 * The wrapper class of the native security policy peer. 
 * <p>
 * Provides a way to check if an operation is allowed using native
 * function calls, including queries of the user's permission settings.
 */
final class SecurityPolicy extends AsyncExecutor {
    
    /** Denied permission */
    static final int DENIED = 0;
    /** Denied once permission */
    static final int DENIED_ONCE = 1;
    /** Granted permission */
    static final int GRANTED = 2;
    /** Granted once permission */
    static final int GRANTED_ONCE = 3;
    
    /** An ID indicating that the security dialog has been dismissed. */
    static final int SECURITY_DIALOG_DISMISSED = 1001;

    /** Handle of the native peer */
    private int iHandle;
    
    /** Native pointer to MidpServer */
    private int iServerHandle;
    
    /** The user input security event server. */
    private MIDEventServer iEventServer;
    
    /** All MIDlet connection filters used to screen outgoing network connections. */
    private Hashtable iConnectionFilters;
    
    /** Zero length array of Strings */
    private static final String[] EMPTY_ARGS = new String[0];

    /**
     * Constructor
     * 
     * @param aPolicyHandle native security policy handle
     * @param aId MIDlet suite id (used to create event server name)
     * @param aIncarnation MIDlet suite incarnation (used to create event server name)
     */
    SecurityPolicy(int aPolicyHandle, int aId, int aIncarnation) {
        iHandle = aPolicyHandle;
        // The event server is created only when the policy has user-settable permissions. Without
        // them, iEventServer stays null.
        if (_haveUserPermissions(iHandle)) {
            // Connect to the security event server
            // There is one security event server per security policy.
            iEventServer = new MIDEventServer(
                    new StringBuffer()
                .append("SecurityPolicy[")
                .append(aId)
                .append(".")
                .append(aIncarnation)
                .append("]").toString());
            // Both the event server handle and the native server link must be nonzero, or the
            // policy cannot prompt the user.
            if (iEventServer.getHandle() == 0 ||
                _initializeServer(iHandle, iEventServer.getHandle()) == 0) {
                throw new RuntimeException("SecurityPolicy initialization failed");
            }
        }
        // Get the connection filters
        iConnectionFilters = new Hashtable();
        // The table must exist before the filters load, because loadConnectionFilters writes into
        // it.
        loadConnectionFilters();
    }
    
    /**
     * Gets the grants set in the policy
     * 
     * @return an array of statuses of granted permissions from the policy
     */
    /*package*/ String[] getGrantedPermissions() {
        String[] permissions = _grantedPermissions(iHandle);
        if (permissions == null) {
            // A null result from native code is reported as running out of memory.
            throw new RuntimeException("Out of memory");
        }
        return permissions;
    }

    /**
     * Gets the denials set in the policy
     * 
     * @return an array of statuses of denied permissions from the policy
     */
    /*package*/ String[] getDeniedPermissions() {
        String[] permissions = _deniedPermissions(iHandle);
        if (permissions == null) {
            throw new RuntimeException("Out of memory");
        }
        return permissions;
    }

    /**
     * Gets the user settable permissions
     * 
     * @return an array of names of settable permissions
     */
    /*package*/ String[] getUserPermissions() {
        String[] permissions = _userPermissions(iHandle);
        if (permissions == null) {
            throw new RuntimeException("Out of memory");
        }
        return permissions;
    }

    /**
     * Get permission for an automatic launch.
     * 
     * @param aPermission name
     * @param aOp operation associated with permission request
     * 
     * @return status GRANTED GRANTED_ONCE DENIED DENIED_ONCE
     */
    /*package*/ synchronized int getUserAutoLaunchPermission(
        String aPermission, String aOp, String[] aScope) {
        // A null scope is replaced by an empty array, so native code never receives null.
        return _getUserAutoLaunchPermission(
                iHandle, aPermission, aOp, aScope != null ? aScope : EMPTY_ARGS);
    }

    /**
     * Get permission <b>without</b> prompting the user for the setting.
     * 
     * @param aPermission name
     * 
     * @return status GRANTED GRANTED_ONCE DENIED DENIED_ONCE QUERY
     */
    /*package*/ synchronized int getUserPermissionDoNotPrompt(String aPermission) {
        return _getUserPermissionDoNotPrompt(iHandle, aPermission);
    }

    /**
     * Gets a users setting for a given permission indicated by name
     * 
     * @param aPermission name of the permission to query for the users setting
     * @param aOp operation associated with permission request
     * @param aScope 
     * 
     * @return GRANTED GRANTED_ONCE DENIED DENIED_ONCE
     */
    /*package*/ synchronized int getUserPermission(
        String aPermission, String aOp, String[] aScope) {
        // Get an async result object
        Future future = Future.getFuture();
            
        // Get the permission
        if (_getUserPermission(
                iHandle, aPermission, aOp, aScope != null ? aScope : EMPTY_ARGS, future.getId()) != 0) {
            // Failed to set up request
            throw new RuntimeException("Out of memory");
        }
        // This blocks until native code completes the request identified by the future's id. The
        // method is synchronized, so only one prompt per policy is pending at a time.
        return future.getIntegerValue();
    }

    /**
     * Method to see if an operation is blocked
     * 
     * @param aURI the connection uri.  
     */
    /*package*/ boolean blocked(URI aURI) {
        ConnectionFilter filter = 
            (ConnectionFilter) iConnectionFilters.get(aURI.getScheme().toUpperCase());
        return filter != null ? filter.blocked(aURI) : false;
    }

    /**
     * Load the connection filters.
     */
    private void loadConnectionFilters() {
        // Get the raw connection filters
        String[][] rawFilters = _getConnectionFilters(iHandle);

        // Get the number of raw filters
        final int rawFilterCount = rawFilters.length;

        // Create the filter objects
        for (int i = 0; i < rawFilterCount; i++) {
            // Get the raw filter
            String[] rawFilter = rawFilters[i];
            
            // Get the filter type
            String typeName = rawFilter[0];
            // Any filter type other than NegativePortFilter makes policy construction fail instead
            // of being silently ignored.
            if (!"NegativePortFilter".equals(typeName)) {
                throw new RuntimeException(
                        "Unrecognized connection filter type: " + typeName);
            }

            // Get the protocol
            String scheme = rawFilter[1];

            // Get the ports
            final int nPorts = rawFilter.length - 2;
            String[] ports = new String[nPorts];
            System.arraycopy(rawFilter, 2, ports, 0, nPorts);

            // Create the filter
            iConnectionFilters.put(
                    scheme.toUpperCase(),
                    new NegativePortFilter(ports));
        }
    }

    // File System Functions
    // Using synchronized here means that nothing else can access other security
    // functions at the same time.

    /**
     * Returns the file system type for the 
     * corresponding file system root
     * @param aRoot the file system root
     * (see <code>FileSystemRegistry.listFileSystems()</code>)
     * @return file system type for the corresponding file system root
     */
    /*package*/ synchronized int driveForRoot(String aRoot) {
        return _driveForRoot(iHandle, aRoot);
    }

    /**
     * Returns accessibility of the file system
     * @param aDriveType the drive type
     * @return true if file system can be accessed
     */
    /*package*/ synchronized boolean driveAccessible(int aDriveType) {
        return _driveAccessible(iHandle, aDriveType);
    }

    /**
     * Returns the file system root for the specified type
     * @param aDriveType a file system type constant (internal or removable)
     * @return the file system root or an empty string if it is not available.
     */
    /*package*/ synchronized String rootForDrive(int aDriveType) {
        return _rootForDrive(iHandle, aDriveType);
    }

    /**
     * Returns access rights for the specified path  
     * 
     * @param aDrive the file system type constant (internal or removable)
     * @param aPath the path
     * 
     * @return path access rights constant
     */ 
    /*package*/ synchronized int pathAccess(int aDrive, String aPath) {
        return _pathAccess(iHandle, aDrive, aPath);
    }

    /**
     * Returns a list of the accessible files and subdirectories in the
     * root of the drive
     *
     * @param aDrive the file system type constant (internal or removable)
     * @return an array of strings containing all accessible files and 
     * subdirectories.
     */
    /*package*/ synchronized String[] rootDirectoryList(int aDrive) {
        return _rootDirectoryList(iHandle, aDrive);
    }

    /**
     * Returns a native path for the specified relative path within the
     * specified root for the installed MIDlet 
     * 
     * @param aDrive the file system type constant (internal or removable)
     * @return the native path or empty string if the path cannot be obtained
     * 
     */
    /*package*/ synchronized String mapPath(int aDrive, String aPath) {
        // Paths are mapped relative to the home of the MIDlet running on the calling thread.
        String home = MIDletExecutor.getCurrentMIDlet().getMIDletHome();
        return _mapPath(iHandle, aDrive, aPath, home);
    }

    
    // Native methods
    private native int _initializeServer(int aPolicyHandle, int aServerHandle);
    private static native boolean _haveUserPermissions(int aHandle);
    private static native String[] _grantedPermissions(int aHandle);
    private static native String[] _deniedPermissions(int aHandle);
    private static native String[] _userPermissions(int aHandle);
    private static native int _getUserAutoLaunchPermission(
            int aHandle, String aPermission, String aOp, String[] aScope);
    private static native int _getUserPermissionDoNotPrompt(
            int aHandle, String aPermission);
    private static native int _getUserPermission(
            int aHandle, String aPermission, String aOp, String[] aScope, int aId);
    private static native String[][] _getConnectionFilters(int aHandle);
    private static native int _driveForRoot(int aHandle, String aRoot);
    private static native boolean _driveAccessible(int aHandle, int aDrive);
    private static native String _rootForDrive(int aHandle, int aDrive);
    private static native int _pathAccess(
            int aHandle, int aDrive, String aPath);
    private static native String[] _rootDirectoryList(int aHandle, int aDrive);
    private static native String _mapPath(
            int aHandle, int aDrive, String aPath, String aHome);
}
