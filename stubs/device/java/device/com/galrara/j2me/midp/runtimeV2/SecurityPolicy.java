/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.SecurityPolicy, served by the
 * policies of device.Policy. The file-system natives belong to the phone's drives.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import com.galrara.midp.util.Future;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.Drives;
import device.EventServer;
import device.Policy;

public final class SecurityPolicy {
    public static boolean _haveUserPermissions(int aHandle) {
        return Policy.get(aHandle).permissions("user").length > 0;
    }

    public static int _initializeServer(Object aPolicy, int aHandle, int aServer) {
        Policy.get(aHandle).setServer(EventServer.get(aServer));
        return 1;
    }

    public static String[] _grantedPermissions(int aHandle) {
        return Policy.get(aHandle).permissions("granted");
    }

    public static String[] _deniedPermissions(int aHandle) {
        return Policy.get(aHandle).permissions("denied");
    }

    public static String[] _userPermissions(int aHandle) {
        return Policy.get(aHandle).permissions("user");
    }

    public static int _getUserAutoLaunchPermission(int aHandle, String aPermission, String aOp, String[] aScope) {
        return Policy.autoLaunchAnswer(aPermission);
    }

    public static int _getUserPermissionDoNotPrompt(int aHandle, String aPermission) {
        return Policy.answer(aPermission);
    }

    /**
     * The question is put to the user; the answer completes the future later.
     */
    public static int _getUserPermission(int aHandle, final String aPermission, String aOp,
            String[] aScope, final int aFutureId) {
        Policy.get(aHandle).ask(new Runnable() {
            public void run() {
                Future.complete(aFutureId, Policy.answer(aPermission));
            }
        });
        return 0;
    }

    public static String[][] _getConnectionFilters(int aHandle) {
        return Policy.connectionFilters();
    }

    public static int _driveForRoot(int aHandle, String aRoot) {
        return Drives.drive(aRoot);
    }

    public static boolean _driveAccessible(int aHandle, int aDrive) {
        return Drives.drive(Drives.root(aDrive)) >= 0;
    }

    public static String _rootForDrive(int aHandle, int aDrive) {
        return _driveAccessible(aHandle, aDrive) ? Drives.root(aDrive) + "/" : "";
    }

    public static int _pathAccess(int aHandle, int aDrive, String aPath) {
        return Drives.access(Drives.path(aDrive, aPath));
    }

    /**
     * @return the names in the drive's root that the suite may use, a directory's ending in '/'
     */
    public static String[] _rootDirectoryList(int aHandle, int aDrive) {
        List<String> names = new ArrayList<String>();
        for (File file : Drives.host(Drives.root(aDrive)).listFiles()) {
            if (Drives.access(Drives.root(aDrive) + "/" + file.getName()) != 0) {
                names.add(file.getName() + (file.isDirectory() ? "/" : ""));
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the phone's path that the suite reaches by aPath under the drive's root
     */
    public static String _mapPath(int aHandle, int aDrive, String aPath, String aHome) {
        return Drives.map(Drives.path(aDrive, aPath)).replace('/', '\\');
    }
}
