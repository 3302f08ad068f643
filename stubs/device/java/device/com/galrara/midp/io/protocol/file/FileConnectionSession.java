/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.file.FileConnectionSession, whose
 * peers are files and directories of the phone's drives (device.Drives); see FileConnectionImpl.
 */
package device.com.galrara.midp.io.protocol.file;

import device.Drives;
import device.Peer;
import device.Session;

import java.io.File;

public final class FileConnectionSession extends Session {
    private static final int KErrPathNotFound = -12;

    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return new FileConnectionSession().register(aServer);
    }

    /**
     * Makes the suite's scratch directory, the file URL aDir.
     *
     * @return 1: the phone checks each access of the suite
     */
    public static int _addScratchDir(Object aSession, int aHandle, String aDir, String aName,
            String aVendor, String aVersion) {
        String path = FileConnectionImpl.path(aDir);
        File dir = path != null ? Drives.host(path) : null;
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? 1 : KErrPathNotFound;
    }

    /**
     * @return the path of the phone's place aProperty, or null
     */
    public static String _getProperty(int aProperty) {
        return Drives.locator(aProperty);
    }

    protected Peer createPeer(String aUri) {
        return new FileConnectionImpl.FilePeer();
    }
}
