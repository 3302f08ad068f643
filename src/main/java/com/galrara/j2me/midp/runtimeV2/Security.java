package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.security.SecurityService;
import com.galrara.j2me.net.URI;

import java.util.Hashtable;

/**
 * The security of one MIDlet suite: each permission of its policy is granted, denied, or asked
 * of the user, and a permission that its policy does not name is denied.
 */
final class Security implements SecurityService {
    private static final String SERVICE_NAME =
        "com.galrara.j2me.framework.service.security.SecurityService";
    private static final String AUTO_LAUNCH_OPERATION_PREFIX =
        "com.galrara.midp.runtime.autolaunch.";

    private static final Integer GRANTED = new Integer(1);
    private static final Integer DENIED = new Integer(0);
    private static final Integer USER = new Integer(-1);

    private SecurityPolicy iPolicy;
    // Permission name to GRANTED, DENIED or USER.
    private Hashtable iPermissions;

    /**
     * The lists are applied in this order, and later puts replace earlier ones. A permission named
     * in several lists is therefore granted over denied, and denied over asked.
     */
    private Security(SecurityPolicy aPolicy) {
        iPolicy = aPolicy;
        iPermissions = new Hashtable();
        put(aPolicy.getUserPermissions(), USER);
        put(aPolicy.getDeniedPermissions(), DENIED);
        put(aPolicy.getGrantedPermissions(), GRANTED);
    }

    /**
     * Both initializers register the suite's Security as the framework's security service.
     */
    static Security initialize(Framework aFramework, MIDletSuite aMIDletSuite, SecurityPolicy aPolicy) {
        return register(aFramework, new Security(aPolicy));
    }

    static Security initializeUntrusted(Framework aFramework, MIDletSuite aMIDletSuite, SecurityPolicy aPolicy) {
        return register(aFramework, new Security(aPolicy));
    }

    private static Security register(Framework aFramework, Security aSecurity) {
        aFramework.registerService(SERVICE_NAME, aSecurity);
        return aSecurity;
    }

    /**
     * @return 1 if the permission is granted, 0 if it is denied, -1 if the user decides
     */
    int checkPermission(String aPermission) {
        // A permission the policy does not name counts as denied.
        Integer status = (Integer) iPermissions.get(aPermission);
        return status != null ? status.intValue() : 0;
    }

    /**
     * The user's setting for a permission, without asking: 1 if it is granted for good, 0 if it
     * is denied for good, -1 if the user is asked each time.
     */
    int getUserPermissionDoNotPrompt(String aPermission) {
        // Maps the policy's constants to the 1, 0, -1 convention of checkPermission.
        switch (iPolicy.getUserPermissionDoNotPrompt(aPermission)) {
        case SecurityPolicy.GRANTED:
            return 1;
        case SecurityPolicy.DENIED:
            return 0;
        default:
            return -1;
        }
    }

    /**
     * @throws SecurityException if the permission is not granted
     * @throws SecurityDialogDismissed if the user dismissed the question
     */
    void ensurePermission(String aPermission, String aOperation, String[] aArgs) {
        int status = checkPermission(aPermission);
        if (status == 1) {
            return;
        }
        // Operations whose names start with the auto-launch prefix are put to the user through the
        // policy's auto-launch question.
        if (status == -1) {
            int answer = aOperation != null && aOperation.startsWith(AUTO_LAUNCH_OPERATION_PREFIX)
                ? iPolicy.getUserAutoLaunchPermission(aPermission, aOperation, aArgs)
                : iPolicy.getUserPermission(aPermission, aOperation, aArgs);
            if (answer == SecurityPolicy.GRANTED || answer == SecurityPolicy.GRANTED_ONCE) {
                return;
            }
            // Any other answer, a denial included, falls through to the SecurityException.
            if (answer == SecurityPolicy.SECURITY_DIALOG_DISMISSED) {
                throw new SecurityDialogDismissed();
            }
        }
        // Reached for a denied permission and for a question the user did not grant.
        throw new SecurityException("Permission = " + aPermission);
    }

    void ensureConnectionPermission(URI aURI, String aPermission, String aOperation, String[] aArgs) {
        ensurePermission(aPermission, aOperation, aArgs);
    }

    public void ensureConnectionAccess(String aURI) {
        ensureConnectionAccess(new URI(aURI));
    }

    /**
     * @throws SecurityException if the policy blocks connections to the URI
     */
    void ensureConnectionAccess(URI aURI) {
        // A URI without a scheme is never blocked.
        if (aURI.getScheme() != null && iPolicy.blocked(aURI)) {
            throw new SecurityException("Blocked: " + aURI);
        }
    }

    int driveForRoot(String aRoot) {
        return iPolicy.driveForRoot(aRoot);
    }

    boolean driveAccessible(int aDrive) {
        return iPolicy.driveAccessible(aDrive);
    }

    String rootForDrive(int aDrive) {
        return iPolicy.rootForDrive(aDrive);
    }

    int pathAccess(int aDrive, String aPath) {
        return iPolicy.pathAccess(aDrive, aPath);
    }

    String[] rootDirectoryList(int aDrive) {
        return iPolicy.rootDirectoryList(aDrive);
    }

    String mapPath(int aDrive, String aPath) {
        return iPolicy.mapPath(aDrive, aPath);
    }

    /**
     * If a name appears twice, the last status put wins.
     */
    private void put(String[] aPermissions, Integer aStatus) {
        for (int i = 0; i < aPermissions.length; i++) {
            iPermissions.put(aPermissions[i], aStatus);
        }
    }
}
